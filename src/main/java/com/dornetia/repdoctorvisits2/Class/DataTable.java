/*
 * Turns a Cursor or delimited text into a rectangular String array, with a list of column names
 * kept beside it for lookup by name. The text constructors use the first row to fix the column
 * count and trim every cell. The Cursor constructor takes its names from the cursor. AddFirstRow
 * and AddLastRow rebuild a table by serialising it with ToString, joining the new row and parsing
 * the result again, then copying the headers back.
 */
package com.dornetia.repdoctorvisits2.Class;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Grid of strings with named columns. On a parse failure Table becomes one cell holding the error
 * text; a text table then counts no rows or fields. On success error stays the string "null", not
 * a null reference.
 */
public class DataTable
{
    /**
     * rowCount and fieldCount bound every loop over Table. The getters report these counts, not
     * the array lengths, so a one-cell error table reads as the counts say.
     */
    private int rowCount = 0;
    private int fieldCount = 0;
    private String[][] Table;
    private String error = "null";
    private ArrayList<String> header;

    /**
     * Reads every cursor row into Table at the cursor's own position, so row r holds the r-th
     * result; the cursor is left after its last row.
     */
    public DataTable(Cursor data)
    {
        try
        {
            SetRowCount(data.getCount());
            try
            {
                SetFieldCount(data.getColumnCount());
                // The placeholder names field0, field1… give the list its size, so SetHeader,
                // which only accepts an array of equal length, can replace them with the column
                // names.
                header = new ArrayList<String>();
                for(int i=0;i<fieldCount;i++)
                    header.add(i,"field"+i);
                SetHeader(data.getColumnNames());
                header.trimToSize();

                Table = new String[GetRowCount()][GetFieldCount()];

                // moveToFirst on an empty cursor leaves it after the last row, so the loop body
                // never runs and the table has no rows.
                data.moveToFirst();
                while ( ! data.isAfterLast()  )
                {
                    for (int c = 0; c < fieldCount; c++)
                        Table[data.getPosition()][c] = data.getString(c);
                    data.moveToNext();
                }
            }
            catch (Exception e)
            {
                error = "cant split fields";
                Table = new String[1][1];
                Table[0][0] = error;
            }
        }
        catch (Exception e)
        {
            error = "cant split rows";
            Table = new String[1][1];
            Table[0][0] = error;
        }
    }

    public DataTable(String data)
    {
        try
        {
            // String.split drops trailing empty strings, so "a,b,;c,d,;" yields two rows of two
            // fields. This lets ToString's output, which ends every field and row with a
            // separator, be parsed back.
            String[] rows = data.split(";");
            SetRowCount(rows.length);
            try
            {
                // The first row sets the width. A later row with fewer fields throws while being
                // indexed, and the whole table becomes the error cell. Example: "a, b;c" gives
                // width 2, then row 1 has only one field.
                SetFieldCount(rows[0].split(",").length);
                header = new ArrayList<String>();
                for(int i=0;i<fieldCount;i++)
                    header.add(i,"field"+i);
                header.trimToSize();

                Table = new String[GetRowCount()][GetFieldCount()];
                for (int r = 0; r < rowCount; r++)
                    for (int c = 0; c < fieldCount; c++)
                        Table[r][c] = rows[r].split(",")[c].trim();
            }
            catch (Exception e)
            {
                SetRowCount(0);
                SetFieldCount(0);
                error = "cant split fields";
                Table = new String[1][1];
                Table[0][0] = error;
            }
        }
        catch (Exception e)
        {
            error = "cant split rows";
            Table = new String[1][1];
            Table[0][0] = error;
        }
    }

    public DataTable(String data, String rowSeparator, String fieldSeparator)
    {
        try
        {
            // Both separators are regular expressions, since String.split takes one, so the caller
            // must escape a literal such as "|" or ".".
            String[] rows = data.split(rowSeparator);
            SetRowCount(rows.length);
            try
            {
                SetFieldCount(rows[0].split(fieldSeparator).length);
                header = new ArrayList<String>();
                for(int i=0;i<fieldCount;i++)
                    header.add(i,"field"+i);

                Table = new String[GetRowCount()][GetFieldCount()];
                for (int r = 0; r < rowCount; r++)
                    for (int c = 0; c < fieldCount; c++)
                        Table[r][c] = rows[r].split(fieldSeparator)[c].trim();
            }
            catch (Exception e)
            {
                SetRowCount(0);
                SetFieldCount(0);
                error = "cant split fields";
                Table = new String[1][1];
                Table[0][0] = error;
            }
        }
        catch (Exception e)
        {
            error = "cant split rows";
            Table = new String[1][1];
            Table[0][0] = error;
        }
    }

    public int GetRowCount()
    {
        return rowCount;
    }

    private void SetRowCount(int rowCount)
    {
        this.rowCount = rowCount;
    }

    private int GetFieldCount()
    {
        return fieldCount;
    }

    private void SetFieldCount(int fieldCount)
    {
        this.fieldCount = fieldCount;
    }

    public String[][] GetTable()
    {
        return Table;
    }

    public String GetError()
    {
        return error;
    }

    private String[] GetHeader()
    {
        String[] h = new String[header.size()];
        return header.toArray(h);
    }

    public String GetHeader(int index)
    {
        return header.get(index);
    }

    public void SetHeader(String[] newheader)
    {
        // An array of another length is ignored without notice, leaving the old names in place.
        if (newheader.length == header.size())
        {
            for (int i = 0; i < header.size(); i++)
                header.set(i, newheader[i]);
        }
    }

    public void SetHeader(int fieldIndex,String Value)
    {
        try {
            header.set(fieldIndex, Value);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Renames only the first match. An unknown oldField gives index -1, set throws, and the catch
     * leaves the header unchanged.
     */
    public void SetHeader(String oldField,String newField)
    {
        try
        {
            header.set(header.indexOf(oldField),newField);
        }
        catch (Exception e)
        {  }
    }

    /**
     * Returns a copy, so changing the result leaves Table untouched; an index outside
     * 0..rowCount-1 throws.
     */
    public String[] GetRow(int rowIndex)
    {
        String[] row = new String[GetFieldCount()];
        if(fieldCount>=0)
            System.arraycopy(Table[rowIndex], 0, row, 0, fieldCount);
        return row;
    }

    /**
     * Keeps the last matching row and returns row 0 if none matches. A name not in header gives
     * indexOf -1, so the lookup throws once any row exists.
     */
    public String[] GetRow(String fieldname,String FieldValue)
    {
        int fieldIndex = header.indexOf(fieldname);
        int rowIndex = 0;  //pointer to first row
        for(int r=0;r<rowCount;r++)
            if(FieldValue.equals(Table[r][fieldIndex]) )
                rowIndex = r; //last pointer to needed row
        String[] row = new String[GetFieldCount()];
        if(fieldCount>=0)
            System.arraycopy(Table[rowIndex], 0, row, 0, fieldCount);
        return row;
    }

    /**
     * Works on dt, not on this. Cells containing "," or ";" split into extra fields when reparsed,
     * and all cells are trimmed. Example: row {x,y} on a table holding "a,b" yields "x,y,;a,b,;"
     * and two rows. A row of the wrong width returns dt itself.
     */
    public DataTable AddFirstRow(DataTable dt,String[] row)
    {
        DataTable temp = dt;
        if (row.length == temp.GetFieldCount())
        {
            String data= temp.ToString();
            StringBuilder rowString= new StringBuilder();
            for(String s:row) {
                rowString.append(s);
                rowString.append(",");
            }
            rowString.append(";");
            data = rowString+data;
            temp = new DataTable(data);
            // The reparsed table only has placeholder names, so the original headers are copied
            // over; the lengths match, so SetHeader accepts them.
            temp.SetHeader(dt.GetHeader());
        }
        return temp;
    }

    public DataTable AddLastRow(DataTable dt,String[] row)
    {
        DataTable temp = dt;
        if (row.length == temp.GetFieldCount())
        {
            String data= temp.ToString();
            StringBuilder rowString= new StringBuilder();
            for(String s:row) {
                rowString.append(s);
                rowString.append(",");
            }
            rowString.append(";");
            data = data+rowString;
            temp = new DataTable(data);
            temp.SetHeader(dt.GetHeader());
        }
        return temp;
    }

    public String[] GetField(int fieldIndex)
    {
        String[] column = new String[this.GetRowCount()];
        for(int r=0;r<rowCount;r++)
            column[r] = Table[r][fieldIndex];
        return column;
    }

    public String[] GetField(String fieldName)
    {
        // For an unknown name indexOf returns -1 and the loop throws once any row exists; with no
        // rows an empty array is returned.
        int fieldIndex = header.indexOf(fieldName);
        String[] column = new String[this.GetRowCount()];
        for(int r=0;r<rowCount;r++)
            column[r] = Table[r][fieldIndex];
        return column;
    }

    /**
     * Named with a capital T, so it does not override Object.toString. It writes the format the
     * one-argument constructor reads, with a separator after every field and every row.
     */
    private String ToString()
    {
        StringBuilder data = new StringBuilder();
        for(int r=0;r<this.GetRowCount();r++)
        {
            for(int c=0;c<this.GetFieldCount();c++)
            {
                data.append(Table[r][c]).append(",");
            }
            data.append(";");
        }
        return data.toString();
    }

    public String ToString(String rowsplit,String fieldSplit)
    {
        StringBuilder Data = new StringBuilder();
        for(int r=0;r<this.GetRowCount();r++)
        {
            for(int c=0;c<this.GetFieldCount();c++)
            {
                Data.append(Table[r][c]).append(fieldSplit);
            }
            Data.append(rowsplit);
        }
        return Data.toString();
    }

    /**
     * Keys are the header names, so a table read from a Cursor maps back to its column names; if
     * two headers share a name, the later value replaces the earlier.
     */
    public ContentValues ToContentValues(int rowPos)
    {
        ContentValues cv =new ContentValues();
        for (int i=0;i<this.GetFieldCount();i++)
        {
            cv.put(header.get(i), Table[rowPos][i]);
        }
        return cv;

    }
}
