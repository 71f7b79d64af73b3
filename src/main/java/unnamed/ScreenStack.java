/*
 * ScreenStack manages a screen stack kept as a Vector in slot 1155, whose last element is the top
 * screen. initLayout rebuilds the fonts and line heights and relays out every stacked screen. push
 * empties the stack before adding. pushAndPlace removes a same-code screen and anything above it,
 * positions the new screen by its mode, and keeps overlay screens on top. buildFromSpec decodes a
 * run of int slots into a RecordWriter, and buildCentered makes a bare 90% dialog.
 */
package unnamed;

import java.util.Vector;

public abstract class ScreenStack {

	public static final void initLayout() {
		GraphicsContext plain;
		// Size setting 0 gives font index 8, 1 gives 0, and any other value gives 16. Italic is
		// used only when bool 70 is set; otherwise the plain context is reused.
		int fontSize = SlotStore.getInt(73);
		int fontIdx = (fontSize == 0)
				? 8 : (fontSize == 1)
				? 0 : 16;

		SlotStore.setObject(1156, (plain = new GraphicsContext(0, fontIdx)));
		GraphicsContext bold;
		SlotStore.setObject(1157, (bold = new GraphicsContext(1, fontIdx)));
		GraphicsContext italic;
		SlotStore.setObject(1158, (italic = SlotStore.getBool(70) ? new GraphicsContext(2, fontIdx) : plain));

		SlotStore.setObject(1159, plain);
		SlotStore.setObject(1160, plain);
		SlotStore.setObject(1161, bold);

		// Slot 1315 is the plain height that iconOffsetY centres a 16-pixel icon against.
		SlotStore.setInt(1315, plain.font.getHeight());
		SlotStore.setInt(1318, plain.font.getHeight());
		SlotStore.setInt(1319, plain.font.getHeight());
		SlotStore.setInt(1320, bold.font.getHeight());
		SlotStore.setInt(1316, bold.font.getHeight());
		SlotStore.setInt(1317, italic.font.getHeight());

		Vector screenList = SlotStore.getVector(1155);
		// Walks from the top screen down, relaying out each one with the new fonts.
		for (int i = screenList.size() - 1; i >= 0;) {
			int current = i;
			((RecordWriter) screenList.elementAt(current)).relayout();
			i = current - 1;
		}
	}

	public static final RecordWriter top() {
		RecordWriter scr;
		Vector stack = SlotStore.getVector(1155);
		if (stack.isEmpty()) {
			scr = null;
		} else {
			scr = (RecordWriter) stack.lastElement();
		}
		return scr;
	}

	public static final String topKey() {
		// These helpers check the size first because top() returns null on an empty stack. The action
		// falls back to 200.
		return (SlotStore.getVector(1155).size() > 0) ? top().getSelectedKey() : null;
	}

	public static final int topAction() {
		return (SlotStore.getVector(1155).size() > 0) ? top().getSelectedAction() : 200;
	}

	public static final Operation topRow() {
		return (SlotStore.getVector(1155).size() > 0) ? top().getSelectedRow() : null;
	}

	/**
	 * Each popScreen call must shrink the list, or this loop never ends. Afterwards scr is the
	 * only screen.
	 */
	public static final void push(RecordWriter scr) {
		Vector list = SlotStore.getVector(1155);

		while (list.size() > 0) {
			MenuEntry.popScreen();
		}

		list.addElement(scr);
	}

	public static final void pushAndPlace(RecordWriter scr) {
		Vector list = SlotStore.getVector(1155);
		int topType = -1;
		RecordWriter insert = null;

		int topIndex = list.size() - 1;
		if (topIndex >= 0) {
			topType = ((RecordWriter) list.elementAt(topIndex)).getCode();

		}

		// these screens stay on top of the newly pushed one
		if (topType == 137 || topType == 63) {
			// A top screen with code 137 or 63 is taken off now and re-added after scr at the end.
			insert = (RecordWriter) list.elementAt(topIndex);
			list.removeElement(insert);

		}

		int screenId = scr.getCode();
		// Code 112 screens may stack repeatedly. Any other code cuts the stack at the lowest
		// screen with the same code. Codes [5, 20, 9] pushed with 20 give removeTo 1, so popping
		// leaves [5].
		if (screenId != 112) {
			// drop everything from an earlier screen of the same type upwards
			int removeTo = list.size();
			int i = 0;
			while (i < removeTo) {
				RecordWriter history = (RecordWriter) list.elementAt(i);
				int historyType = history.getCode();
				if (historyType == screenId) {
					removeTo = i;
				}
				i++;
			}

			while (list.size() > removeTo) {
				MenuEntry.popScreen();
			}
		}

		int screenType = scr.getMode();
		// 3484 has bits 2, 3, 4, 7, 8, 10 and 11 set, so those modes call prepare before their
		// size is read.
		if (((1 << screenType) & 3484) != 0) {
			scr.prepare();
		}

		int scrWidth = scr.getWidth();
		int scrHeight = scr.getHeight();

		// Free space is the display width (slot 1382) or usable height minus the screen's size. A
		// 216-wide screen on 240 gives freeWidth 24, so centring puts x at 12. Modes not listed
		// keep their current position.
		int freeWidth = SlotStore.getInt(1382) - scrWidth;
		int freeHeight = SlotStore.getFreeSpace() - scrHeight;

		switch (screenType) {
			case 2:
			case 7:
			case 8:
				scr.setPosition(freeWidth >> 1, freeHeight >> 1); // -- centre
				break;
			case 3:
				scr.setPosition(0, freeHeight);
				break;
			case 4:
				scr.setPosition(freeWidth, freeHeight);
				break;
			case 10:
				// A mode 10 screen opens at the current top's corner, pulled back so it fits the
				// display, and is centred when the stack is empty.
				RecordWriter parent = top();
				if (parent != null) {
					int popX = parent.getX();
					int popY = parent.getY();

					if ((popX + scr.getWidth()) > SlotStore.getInt(1382)) {
						popX = SlotStore.getInt(1382) - scr.getWidth();
					}

					if ((popY + scr.getHeight()) > SlotStore.getFreeSpace()) {
						popY = SlotStore.getFreeSpace() - scr.getHeight();
					}

					scr.setPosition(popX, popY);
					break;
				}

				scr.setPosition(freeWidth >> 1, freeHeight >> 1); // -- centre

				break;
			case 11:
				scr.setPosition((freeWidth >> 1),
						SlotStore.getFreeSpace() - scr.getHeight()
								- (scr.getHeight() / 10)); // -- bottom centre
				break;
		}

		// drop everything from the first mode 7 screen upwards
		int chopFrom = list.size();
		int j = 0;
		while (j < chopFrom) {
			RecordWriter existing = (RecordWriter) list.elementAt(j);
			if (existing.getMode() == 7) {
				chopFrom = j;
			}
			j++;
		}

		while (list.size() > chopFrom) {
			MenuEntry.popScreen();
		}

		// scr is laid out before going on the stack, and the held-back overlay goes back above it.
		scr.relayout();
		list.addElement(scr);
		if (insert != null) {
			list.addElement(insert);
		}
	}

	public static final int iconOffsetY() {
		// A height of 20 gives 2; heights under 16 clamp to 0.
		return ArrayUtil.max(0, (SlotStore.getInt(1315) - 16) >> 1);
	}

	public static final int minimise() {
		// When bool 1396 is set, the root object is replaced and 0 is returned; otherwise the
		// result of handleReturn(352) is returned.
		if (SlotStore.getBool(1396)) {
			SlotStore.setRootObject(new Object());
			return 0;
		}
		return MenuEntry.handleReturn(352);
	}

	/**
	 * The spec is a run of int slots starting at specId: title string id, screen code, flags
	 * (low 4 bits layout, bit 16 full screen), title icon, left and right text ids, the left,
	 * right and FIRE actions and the row count. Each row's flags word and fields follow. Every read advances idx,
	 * so each row type must consume exactly its own fields.
	 */
	public static final RecordWriter buildFromSpec(int specId) {
		int idx = specId;
		String titleText = SlotStore.getString(SlotStore.getInt(idx++));
		int code = SlotStore.getInt(idx++);
		int flags = SlotStore.getInt(idx++);
		boolean fullScreen = (flags & 16) != 0;

		int layoutType = (flags & 15);
		int titleIcon = SlotStore.getInt(idx++);
		int leftTextId = SlotStore.getInt(idx++);
		int rightTextId = SlotStore.getInt(idx++);
		int leftAction = SlotStore.getInt(idx++);
		int rightAction = SlotStore.getInt(idx++);
		int fireAction = SlotStore.getInt(idx++);
		int rowCount = SlotStore.getInt(idx++);

		int baseWidth = SlotStore.getInt(1382);
		int baseHeight = SlotStore.getFreeSpace();

		RecordWriter view;

		// Layouts 0 and 1 fill the display, and 6 does too with first argument 1. Layouts 2, 3, 4,
		// 10 and 11 take 90% with true, 7 and 8 take 90% with false, and 5 and 9 fill it with
		// false.
		switch (layoutType) {
			case 0:
			case 1:
				view = new RecordWriter(0, code, baseWidth, baseHeight, true);
				break;
			case 6:
				view = new RecordWriter(1, code, baseWidth, baseHeight, true);
				break;
			case 2:
			case 3:
			case 4:
			case 10:
			case 11:
				view = new RecordWriter(0, code, baseWidth * 9 / 10,
						baseHeight * 9 / 10, true);
				break;
			case 7:
			case 8:
				view = new RecordWriter(0, code, baseWidth * 9 / 10,
						baseHeight * 9 / 10, false);
				break;
			case 5:
			case 9:
				view = new RecordWriter(0, code, baseWidth, baseHeight, false);
				break;
			default:
				view = null;
				break;
		}

		// Layouts 2, 3, 4, 8, 10 and 11 get no title. Layout 7 gets its title as a first text row
		// instead of a title bar.
		if (layoutType != 3 && layoutType != 4 && layoutType != 2
				&& layoutType != 11 && layoutType != 10 && layoutType != 8) {
			if (layoutType != 7) {
				view.setTitle(titleIcon, titleText);
			} else {
				view.add(Operation.create().appendText(titleText, 1, 0));
			}
		}

		view.fullScreen = fullScreen;
		view.specId = specId;

		int itemIdx = 0;
		while (itemIdx < rowCount) {
			// Row flags: the low 4 bits are the row type, 16 puts the row through addItemReversed,
			// and 32 makes a type 0 row read that choice from a bool slot.
			flags = SlotStore.getInt(idx++);
			boolean panelLayout = (flags & 16) != 0;
			boolean conditional = (flags & 32) != 0;
			int rowType = (flags & 15);

			switch (rowType) {
				// Slot use per type: 6 and 4 take 1, 1, 10 and 2 take 2, 3 takes 3, 0 takes 3 or
				// 4, and 7 and 8 take 4. Type 5 takes 5, or 8 when constraints is 2. Unknown types
				// take none.
				case 6:
					view.add(Operation.create().setLabel(SlotStore.getString(SlotStore.getInt(idx++))));
					break;
				case 1:
					view.addField(SlotStore.getString(SlotStore.getInt(idx++)) + ' ',
							SlotStore.getString(SlotStore.getInt(idx++)));
					break;
				case 0:
					if (conditional) {
						panelLayout = SlotStore.getBool(SlotStore.getInt(idx++));
					}
					int action = SlotStore.getInt(idx++);
					int icon = SlotStore.getInt(idx++);
					int textId = SlotStore.getInt(idx++);
					if (!panelLayout) {
						view.addItem(icon, textId, action);
					} else {
						view.addItemReversed(icon, textId, action);
					}
					break;
				case 7:
					boolean shown = SlotStore.getBool(SlotStore.getInt(idx++));
					action = SlotStore.getInt(idx++);
					icon = SlotStore.getInt(idx++);
					textId = SlotStore.getInt(idx++);
					if (shown) {
						if (!panelLayout) {
							view.addItem(icon, textId, action);
						} else {
							view.addItemReversed(icon, textId, action);
						}
					}
					break;
				case 8:
					// Type 8 is type 7 with the bool inverted: the row appears when the slot is
					// false.
					shown = !SlotStore.getBool(SlotStore.getInt(idx++));
					action = SlotStore.getInt(idx++);
					icon = SlotStore.getInt(idx++);
					textId = SlotStore.getInt(idx++);
					if (shown) {
						if (!panelLayout) {
							view.addItem(icon, textId, action);
						} else {
							view.addItemReversed(icon, textId, action);
						}
					}
					break;
				case 5:
					Object key;
					// For screen codes 18, 16 and 49, ids 267 to 303 and 163 to 212 stay boxed Integer
					// codes and become the row code; other ids resolve to text.
					if (code == 18 || code == 16 || code == 49) {
						int keyId = SlotStore.getInt(idx++);
						key = (keyId >= 267 && keyId <= 303)
								? AppController.boxInt(keyId)
								: (keyId >= 163
										&& keyId <= 212)
										? AppController.boxInt(keyId)
										: SlotStore.getString(keyId);
					} else {
						key = SlotStore.getString(SlotStore.getInt(idx++));
					}
					int maxLength = SlotStore.getInt(idx++);

					String inputMode = SlotStore.getString(SlotStore.getInt(idx++));
					String value = null;
					int constraints;
					// With constraints 2, three slots are skipped and the int at the named slot is
					// shown. For example, 5 shows "5" and -1 shows string 901.
					if ((constraints = SlotStore.getInt(idx++)) == 2) {
						idx += 3;
						int number = SlotStore.getInt(SlotStore.getInt(idx++));
						value = (number >= 0)
								? Integer.toString(number)
								: SlotStore.getString(901);
					} else {
						value = SlotStore.getString(SlotStore.getInt(idx++));
						if (value == null) {
							value = SlotStore.getString(901);
						}

					}

					// An empty value leaves the row marked empty rather than showing text.
					String shownText = (value != null && value.length() != 0) ? value : null;
					String keyText = (key instanceof String) ? (String) key : SlotStore.getString(901);
					Operation row = new Operation(15, keyText);
					if (key instanceof String) {
						row.setLabel(ArrayUtil.normalize(keyText));
					} else {
						row.setIcon(((Integer) key).intValue());
					}
					if (shownText != null) {
						// 65536 marks a password value, shown masked
						row.appendText(constraints != 65536 ? shownText : ArrayUtil.maskPassword(shownText), 1, 7);
					} else {
						row.markEmpty();
					}
					// Readers of this row depend on the order: value, max length, constraints,
					// input mode, key.
					row.data = new Object[] { value, AppController.boxInt(maxLength),
							AppController.boxInt(constraints), inputMode, key };
					view.add(row);
					break;
				case 10:
					String caption = SlotStore.getString(SlotStore.getInt(idx++));
					String valueText = SlotStore.getString(SlotStore.getInt(idx++));
					Operation field = new Operation(4, null);
					field.reset();
					field.setIcon(223);
					if (valueText != null && valueText.length() != 0) {
						field.appendText(valueText, 1, 7);
					} else {
						field.appendText(caption, 1, 7);
					}
					field.data = new String[] { caption, valueText };
					view.add(field);
					break;
				case 2:
					String boxKey = SlotStore.getString(SlotStore.getInt(idx++));
					boolean checked = SlotStore.getBool(SlotStore.getInt(idx++));

					Operation checkBox = new Operation(2, boxKey)
							.appendCode(checked ? 27 : 26, boxKey, 0, 0);
					checkBox.data = AppController.boxBool(checked);
					view.add(checkBox);
					break;
				case 3:
					String choiceKey = SlotStore.getString(SlotStore.getInt(idx++));
					String rawOptions = SlotStore.getString(SlotStore.getInt(idx++));
					int selected = SlotStore.getInt(SlotStore.getInt(idx++));
					// Options are separated by NUL characters, and selected is read through the
					// slot its id names.
					Vector options = ArrayUtil.split(rawOptions, (char) 0);
					Operation choice = new Operation(9, choiceKey).withItems(options, selected, choiceKey);

					view.add(choice);
					break;
				case 4:
					view.add(Operation.create().appendText(SlotStore.getString(SlotStore.getInt(idx++)), 1, 0));
					break;
			}
			itemIdx++;
		}

		// A text id of 0 or less means no text.
		return view.setSoftKeys(
				(leftTextId > 0) ? SlotStore.getString(leftTextId) : null,
				(rightTextId > 0) ? SlotStore.getString(rightTextId) : null,
				leftAction, rightAction, fireAction).setMode(layoutType);
	}

	public static final RecordWriter buildCentered(int code) {
		// A 240 by 300 area gives a 216 by 270 dialog. Mode 2 makes pushAndPlace centre it.
		int screenW = SlotStore.getInt(1382);
		int screenH = SlotStore.getFreeSpace();
		int dialogW = screenW * 9 / 10;
		int dialogH = screenH * 9 / 10;

		return new RecordWriter(0, code, dialogW, dialogH, true).setMode(2).withoutWrap();
	}
}
