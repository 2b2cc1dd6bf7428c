/**
 * Routes packed events to script handlers attached to battle units and map tiles. init must run
 * first: it stores the tile map, creates the CommandDispatcher and fills a 64-entry IntTriple pool
 * whose slot 0 stays null, so a tile extra value of 0 finds no entry. dispatch picks targets by
 * the event group, either one unit from ObjectPool or everything on a tile, and notifyHandler runs
 * the script function of the first handler whose type and subtype match. A handled tile event can
 * then reset the commands of the unit involved and of its spriteSet partner.
 */
public class CommandChecker
{
	public static CommandDispatcher script;

	private static TileMap host;

	private static IntTriple[] objectPool;

	private static int poolIndex;

	public static void init( TileMap param )
	{
		host = param;
		script = new CommandDispatcher();
		script.initStack();

		objectPool = new IntTriple[0x40];
		objectPool[0] = null;
		for ( int i = 1; i < 0x40; i++ )
		{
			objectPool[i] = new IntTriple();
		}

		poolIndex = 1;
	}

	/**
	 * Hands out pool entries 1 to 63 in order and sets first to the slot number, which dispatchAt
	 * later uses as a tile extra value; entries are never returned, so after 63 calls this yields
	 * null until init runs again.
	 */
	public static IntTriple allocate()
	{
		if ( poolIndex < 0x40 )
		{
			IntTriple result = objectPool[poolIndex];
			result.first = poolIndex;
			poolIndex++;
			return result;
		}
		else
		{
			return null;
		}
	}

	public static void dispatch( PackedValue location )
	{
		int query = location.getGroup();
		int h_grid = location.getOffset();

		switch ( query )
		{
		case 0x4000000:
			// Bits 1 to 3 of the offset decide whether index is published as lastValue before the
			// unit in slot tag is notified.
			if ( ( location.getOffset() & 0xe ) != 0 )
			{
				CommandDispatcher.lastValue = location.index;
			}

			dispatchToChildren( query, h_grid, ObjectPool.getSlot( location.tag ) );
			break;

		case 0x10000000:
			CommandDispatcher.lastValue = location.tag;
			// The tile comes from the two halves of index, and the unit in slot tag is excluded so
			// it does not trigger its own handlers.
			if ( dispatchAt( query, h_grid, PackedValue.highHalf( location.index ), PackedValue.lowHalf( location.index ),
					location.tag ) )
			{
				if ( ( h_grid & 0x7f ) != 0 )
				{
					BattleUnit target = null;
					BattleUnit source = ObjectPool.getSlot( location.tag );
					// With a spriteSet partner, break leaves the switch, so the single-unit reset
					// below runs only when spriteSet is 0; if neither unit has type 6, 55 or 56,
					// only the partner's tile is restored.
					if ( source.spriteSet != 0 )
					{
						target = ObjectPool.getSlot( source.spriteSet );
						host.restoreObjectTile( target );
						if ( source.unitType == 6 || source.unitType == 55 || source.unitType == 56 )
						{
							host.restoreObjectTile( source );
							source.setCommand( 0 );
							// Command 2 is never overwritten by these resets.
							if ( target.command != 2 )
							{
								target.setCommand( 5 );
							}
						}
						else if ( target.unitType == 6 || target.unitType == 55 || target.unitType == 56 )
						{
							target.setCommand( 0 );
							host.restoreObjectTile( source );
							if ( source.command != 2 )
							{
								source.setCommand( 5 );
							}
						}
						break;
					}
					
					host.restoreObjectTile( source );
					if ( source.command != 2 )
					{
						source.setCommand( 0 );
					}
				}
			}
			break;

		case 0x20000000:
			if ( location.getOffset() == 2 )
			{
				dispatchToChildren( query, h_grid, ObjectPool.getSlot( location.index ) );
			}
			break;
		}
	}

	private static boolean dispatchToChildren( int query, int operate, BattleUnit unit )
	{
		// Handlers are tried in array order and the first that accepts ends the search; a unit
		// without effects never handles anything.
		boolean exist = false;

		if ( unit.effects != null )
		{
			switch ( unit.unitType )
			{
			case 7:
			case 8:
			case 14:
				// If this object is changed by dispatch, then these objects cannot dispatch.
				// Just return true here means done.
				if ( unit.pose == 0 )
				{
					for ( int i = 0; i < unit.effects.length; i++ )
					{
						exist = notifyHandler( query, operate, unit.effects[i], unit.ticks );
						if ( exist )
						{
							// A hit switches pose to 1 and rewinds the sprite to frame 0, so these
							// types stay silent until pose is set back to 0.
							unit.pose = 1;
							unit.getCurrentSprite().seek( 0 );
							return true;
						}
					}
				}
				break;
			case 46:
				for ( int i = 0; i < unit.effects.length; i++ )
				{
					exist = notifyHandler( query, operate, unit.effects[i], unit.ticks );
					if ( exist )
					{
						return true;
					}
				}
				break;
			default:
				for ( int i = 0; i < unit.effects.length; i++ )
				{
					exist = notifyHandler( query, operate, unit.effects[i], unit.ticks );
					if ( exist )
					{
						return true;
					}
				}
				break;
			}
		}

		return false;
	}

	/*
	 * 判断bit.second的类型部分是否等于query，并用operate筛选其子类型。如果不满足，则不处理；
	 * 如果满足，则向script发送bit.third标记的命令，并返回true。否则返回false
	 */
	private static boolean notifyHandler( int query, int operate, IntTriple bit, int slot )
	{		
		// The mask keeps bits 22 and up as the type and bits 0 to 21 as the subtype: for
		// bit.second 0x10000003 the type is 0x10000000 and subtype 3 matches operate 1 or 2 but
		// not 4, while operate 0 matches only subtype 0. A script exception is printed and
		// reported as unhandled.
		if ( query != ( bit.second & ~0x3fffff ) ) 
		{
			return false;
		}		
		if ( operate == 0 && ( bit.second & 0x3fffff ) == 0 
				|| ( ( operate & ( bit.second & 0x3fffff ) ) != 0 ) )
		{
			try
			{
				// Tells the called function which unit owns the handler; tile handlers pass 0.
				CommandDispatcher.lastSlot = slot;
				script.callFunction( bit.third, false );

				return true;
			}
			catch ( Exception e )
			{				
				e.printStackTrace();
			}
		}

		return false;
	}

	private static boolean dispatchAt( int query, int grid, int x, int y, int exclude )
	{
		boolean exist = false;

		// The tile's extra value indexes objectPool directly, and the tile handler gets the first
		// chance before any unit standing there.
		IntTriple entry = objectPool[( host.getTileExtra( x, y ) )];
		if ( entry != null && notifyHandler( query, grid, entry, 0 ) )
		{
			return true;
		}

		// Units on the tile form a chain followed through getNextObject by each unit's ticks
		// value, which is also what exclude is compared with; the walk stops at the first unit
		// that handles the event or when the slot lookup yields null.
		for ( BattleUnit result = ObjectPool.getSlot( host.getTileOverlay( x, y ) ); 
			  result != null;
			  result = ObjectPool.getSlot( host.getNextObject( result.ticks ) ) )
		{
			if ( exclude == result.ticks )
			{
				continue;
			}

			if ( ( exist = dispatchToChildren( query, grid, result ) ) )
			{
				return exist;
			}			
		}

		return exist;
	}
}
