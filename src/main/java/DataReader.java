/*
 * Wraps a DataInputStream so that no read throws: any exception sets a sticky eof flag and the
 * read returns 0, false or an empty string instead. Callers read freely and check isEof
 * afterwards; the flag turns true only after a read has failed, so a loop that tests it first
 * still makes one last read past the end and gets those defaults.
 */
import java.io.DataInputStream;

public class DataReader
{
    private DataInputStream input;
    private boolean eof;
    
    public DataReader( DataInputStream i )
    {
        input = i;
    }
    
    public void close()
    {
        try
        {
            input.close();
        }
        catch ( Exception e )
        {
        }
        // Reads after close hit the null stream, are caught like any other failure and set eof.
        input = null;
    }

    public boolean isEof()
    {
        return eof;
    }

    public void skip( int n /* not long */ )
    {
        try
        {
            // The count actually skipped is not checked; eof is set only if skip throws.
            input.skip( n );
        }
        catch ( Exception e )
        {
            eof = true;
        }
    }
    
    public boolean readBoolean()
    {
        try
        {
            return input.readBoolean();
        }
        catch ( Exception e )
        {
            eof = true;
            return false;
        }
    }
    
    public byte readByte()
    {
        try
        {
            return input.readByte();      
        }
        catch ( Exception e )
        {
            eof = true;
            return 0;
        }
    }

    public int readUnsignedByte()
    {
        try
        {
            return input.readUnsignedByte();      
        }
        catch ( Exception e )
        {
            eof = true;
            return 0;
        }
    }
    
    public short readShort()
    {
        try
        {
            return input.readShort();            
        }
        catch ( Exception e )
        {
            eof = true;
            return 0;
        }
    }
    
    public int readUnsignedShort()
    {
        try
        {
            return input.readUnsignedShort();            
        }
        catch ( Exception e )
        {
            eof = true;
            return 0;
        }        
    }

    public int readInt()
    {
        try
        {
            return input.readInt();            
        }
        catch ( Exception e )
        {
            eof = true;
            return 0;
        }
    }

    public void readFully( byte [] b, int off, int len )
    {
        try
        {
            input.readFully( b, off, len );
        }
        catch ( Exception e )
        {
            eof = true;
        }
    }

    public void readFully( byte [] b )
    {
        readFully( b, 0, b.length );
    }

    public String readUTF()
    {
        try
        {
            return input.readUTF();
        }
        catch ( Exception e )
        {
            eof = true;
            // The result is never null, so a failed read gives an empty name that matches no key
            // in LangStrings.
            return "";
        }
        
    }
}
