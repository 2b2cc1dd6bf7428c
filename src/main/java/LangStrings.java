
/**
 * Reads the /lang resource: a list of language names followed by name and value string pairs that
 * set demo mode and three URLs, and on demand the demo message and URL for one language. loadLang
 * must run first, since loadDemo builds its keys from langNames. Values starting with jad: are
 * looked up as application properties, optionally wrapped with extra query parameters.
 */
public class LangStrings
{
	public static String [] langNames;
	public static String portalUrl;
	public static String visitUrl;	
	public static boolean demoMode; 
	public static String communityUrl;
	public static String demoMessage = null;
	public static String demoUrl = null;
	
	public static void loadLang()
	{
		try
		{
			langNames = null;
			DataReader input = Platform.openResource( "/lang" );
			if ( input == null )
			{
				return;
			}
			
			langNames = StringTable.readStrings( input );
			// The last pass reads two empty strings after the data runs out, which match no key;
			// demo only ever switches demoMode on.
			while ( !input.isEof() )
			{
				String name = input.readUTF();
				String value = input.readUTF();
				if ( "demo".equals( name ))
				{
					if ( "true".equals( value ))
					{
						demoMode = true;
					}
				}
				else if ( "portalURL".equals( name ))
				{
					// resolveUrl uses PlatformMIDlet.instance; if that is still null the exception
					// lands in the empty catch and the remaining pairs are not read.
					portalUrl = resolveUrl( value );
				}
				else if ( "visitDisneyURL".equals( name ))
				{
					visitUrl = resolveUrl( value );
				}
				else if ( "communityURL".equals( name ))
				{
					communityUrl = resolveUrl( value );
				}
			}

			input.close();
		}
		catch ( Exception e )
		{

		}
	}

	

	public static void loadDemo( int langIdx )
	{
		DataReader input = Platform.openResource( "/lang" );
		try
		{		
			int langCount = input.readShort();
			while ( langCount > 0 )
			{
				// Each language name is skipped by its two-byte length prefix, the same prefix
				// readUTF reads.
				input.skip( input.readShort() );
				langCount--;
			}
				
			String messageKey = "demoMsg__" + langNames[ langIdx ].toLowerCase();
			String urlKey = "demoURL__" + langNames[ langIdx ].toLowerCase();
			while ( !input.isEof() )
			{
				String name = input.readUTF();
				if ( messageKey.equals( name ) )
				{
					demoMessage = input.readUTF();
				}
				else if ( urlKey.equals( name ) )
				{
					demoUrl = input.readUTF();
				}
			}
			
			input.close();
		}
		catch ( Exception e )
		{
			System.out.println( "error reading lang file" );
		}	
	}

	private static String resolveUrl( String arg )
	{
		if ( !arg.startsWith( "jad:" ) )
		{
			return arg;
		}

		String true_key = arg.substring("jad:".length());

		// see if it has app parameters
		int pos = true_key.lastIndexOf( '|' );
		// For jad:Key, or jad:Key| with only blanks after the bar, the property named Key is
		// returned as it is, null when absent.
		if ( pos == -1 || true_key.substring( pos + 1 ).trim().length() == 0 )
		{
			// no app parameters - return as-is
			String key;
			if ( pos == -1 )
			{
				key = true_key;
			}
			else
			{
				key = true_key.substring( 0, pos );
			}
			return PlatformMIDlet.instance.getAppProperty( key );
		}

		// app parameters exist
		String key = true_key.substring( 0, pos );
		String param = true_key.substring( pos + 1 );

		String url = PlatformMIDlet.instance.getAppProperty( key );
		if ( url == null )
		{
			return null;
		}

		// For jad:Key|a=1 this gives a=1&url= followed by the encoded property value; past 128
		// characters the bare property value is used instead.
		String full = param + "&url=" + urlEncode( url );
		if ( full.length() > 128 )
		{
			return url;
		}

		return full;
	}
	
	private static String urlEncode( String s )
	{
		StringBuffer sb = new StringBuffer();
		
		for ( int i = 0; i < s.length(); ++i )
		{
			char c = s.charAt( i );
			if ( c == ' ' )
			{
				sb.append( "+" );
			}
			else if ( c >= '0' && c <= '9' ||
					  c >= 'A' && c <= 'Z' ||
					  c >= 'a' && c <= 'z' ||
					  c == '-' || c == '_' || c == '.' )
			{
				sb.append( c );
			}
			else
			{
				sb.append( "%" );
				// Other characters become % and their hex value without padding, so / (47) gives
				// %2f.
				sb.append( Integer.toString( c, 16 ) );
			}
		}
		
		return sb.toString();
	}
}
