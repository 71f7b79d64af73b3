package unnamed;

import java.util.Vector;

public abstract class TreeNode
{
	// ==========================================================================
	// group, item
	
	public abstract boolean isGroup();
	public abstract int getKey();
	
	// ==========================================================================
	
    // component
    public final ComponentNode parent;
    
    // items
    public final Vector children;
	public String label;
    
    public boolean collapsed;
    // cached for sorting
    public String sortKey;
    
    // ==========================================================================
    
    public TreeNode(final ComponentNode parent)
    {
        this.parent = parent;
        children = new Vector();
    }
    
    // ==========================================================================
    // tree
    
    public final boolean hasChild(final Item child)
	{
		return children.contains(child);
	}
	
    public final Item getChild(final int index)
	{
		// This cast assumes every child is an Item, even though addChild accepts any Object.
		return (Item)children.elementAt(index);
	}
    
    /**
     * The layout is the child count, then each child, then the collapsed flag. A reader must
     * consume them in this same order.
     */
    public void write(final DataStream dataStream)
    {
        // ..........................................................................
        
        final int size = children.size();
        dataStream.writeInt(size);
        
        // ..........................................................................
        
        for (int i = 0 ; i < size; ++i)
        {
            getChild(i).write(dataStream);
        }
        
        // ..........................................................................
        
        dataStream.writeBoolean(collapsed);
    }
	
	// ==========================================================================
	// view
	
	public final ListRow describe()
	{
		final ListRow row;
    
        row = 
			ListRow.create(Core.bufferToString(Core.getBuffer() 
				.append('#').append(parent.code) 
				.append('#').append(getKey())
			))
			.setIcon((collapsed ? 32 : 33));
		
		row.data = this;
		
		// ..........................................................................
	
		if (isGroup())
		{
			// ..........................................................................
			
			final ListRow nameCell = row.addCell(Core.bufferToString(Core.getBuffer()
				.append(this.label)
				.append(' ')
				.append('(')
			), 1, 0);
			
			// ..........................................................................
			
			int sizeDone = 0;
			
			// Only children with state 0 that are not excluded, disabled or hidden count toward
			// the done figure.
			for (int i = children.size() - 1; i >= 0; --i)
			{
				final Item item = getChild(i);
				
				if (item.state == 0
					&& !item.isExcluded()
					&& !item.isDisabled()
					&& !item.isHidden()
				)
				{
					sizeDone++;
				}
			}
			
			// ..........................................................................
			
			final ListRow doneCell = nameCell.addCell(Integer.toString(sizeDone), 1, 20);
			
			final StringBuffer sizeBuffer = Core.getBuffer().append('/');
			
			// ..........................................................................
			
			int sizeInclude = children.size();
			
			for (int i = sizeInclude - 1; i >= 0; --i)
			{
				final Item item = getChild(i);
				
				if (item.isHidden()
					|| item.isExcluded()
					|| item.isDisabled()
				)
					sizeInclude--;
			}
			
			doneCell.addCell(Core.bufferToString(sizeBuffer.append(sizeInclude).append(')')), 1, 0);
			
			return row;
		}
		
		row.addCell(this.label, 1, 0);
		
		return row;
	}
	
    // ==========================================================================
    // view, model
    
    public int getIndex()
    {
        return parent.checkGroupEmpty(this);
    }
    
    public int lookupIndex(final String label)
    {
        return parent.checkGroupName(this, label);
    }
    
    // ==========================================================================
    // tree
    
    public final boolean isExpanded()
    {
        if (!collapsed) return true;
		return false;
    }
    
    public int toggleCollapsed()
    {
        collapsed = !collapsed;
		return 4;
    }
	
	// ==========================================================================
    
    public final int compareOrder(final TreeNode o)
    {
		// special groups of the component are checked before the sort key
		
        // ..........................................................................

		if (parent.defaultGroup == this)
			return 1;
		if (o.parent.defaultGroup == o)
			return -1;
		if (parent.secondGroup == this)
			return 1;
		if (o.parent.secondGroup == o)
			return -1;
		if (parent.firstGroup == this)
			return 1;
		if (o.parent.firstGroup == o)
			return -1;
		if (parent.thirdGroup == this)
			return 1;
		if (o.parent.thirdGroup == o)
			return -1;
        
        // ..........................................................................
        
        return sortKey.compareTo(o.sortKey);
    }
	
	// ==========================================================================
    
    public final void addChild(final Object child)
    {
        children.addElement(child);
    }
    
    public final void removeChild(final Object child)
    {
        children.removeElement(child);
    }
    
    // ==========================================================================
    
    public final void setLabel(final String label)
    {
        // A null label throws here. An unchanged label skips both the sort-key update and setting
        // flag 1257.
        if (!label.equals(this.label))
        {
            this.label = label;
			this.sortKey = Core.toSortKey(label);
            
            Core.setInt(1257, 1);
        }
    }
    
    public final String toString()
    {
        return label;
    }
}
