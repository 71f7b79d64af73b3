/*
 * Builds one outgoing request packet in a single static call, chaining field writes onto a new
 * ByteBuffer and passing it to Messages.buildPacket with the session and code 4152.
 */
package unnamed;

public abstract class RequestBuilder {

   /**
    * Timeout written into each request while flag 105 is clear.
    */
   private static int defaultTimeout = 22;
   
   // Build the request packet from the given fields; flag 105 replaces the timeout with -1
   // and the first capability list with empty text.
   public static final ByteBuffer buildRequest( MrimConnection session, String login, String message, int status, String ttype, String title, String body ) {
      boolean noTimeout;
      // Status 3 is written as -2147483647, other statuses unchanged; noTimeout is assigned inside
      // the chain, so one flag read decides both the timeout and the first list.
      return Messages.buildPacket( session, 4152, new ByteBuffer().writeAscii( login ).writeAscii( message ).writeInt( status != 3 ? status : -2147483647 ).writeAscii( ttype ).writeUtf16( title ).writeUtf16( body ).writeInt( ( noTimeout = Messages.isFlagSet( 105 ) ) ? -1 : defaultTimeout ).writeAscii( noTimeout ? Messages.getString( 901 ) : new ByteBuffer().beginList( 774 ).addValue( 2229485 ).finishList() ).writeInt( 2 ).writeShort( PROTO_MINOR ).writeAscii( new ByteBuffer().beginList( 775 ).addValue( 2098413 ).addValue( 2097374 ).addValue( 3998516 ).addValue( 2098416 ).addValue( 3998514 ).addValue( 2098414 ).addValue( 3998515 ).addValue( 2098415 ).addValue( 3998513 ).addValue( 2098418 ).addValue( 3998518 ).addValue( 2098419 ).addValue( 3998512 ).addValue( 1268 ).finishList() ).writeInt( 3 ).writeByte( 2 ).writeInt( Messages.checksum( (Object) Messages.getConfig( 222 ) ) ).writeInt( 0x2C ).writeByte( 1 ).writeAscii( Messages.getConfig( 223 ) ));
    }

    private static final int PROTO_MINOR = 29301;

    public RequestBuilder() {}
}
