/*
 * Compares two values as whole numbers by parsing String operands with Integer.parseInt, so "10"
 * sorts after "9".
 */
package it.reply.sytel.exist.internal.utils;

import java.util.Comparator;

/**
 * Use for sort data as integer represented as string
 */
public class EBIntegerComparator implements Comparator
{
    @Override
    public int compare(Object o1, Object o2)
    {
        // Any operand that is not a String stays 0, so comparing "-3" with null gives -1.
        int a=0;
        int b=0;
        int i= 0;

        if(o1 instanceof String)
        {
            // A non-numeric string throws NumberFormatException.
            a = Integer.parseInt((String)o1);
        }
        if(o2 instanceof String)
        {
            b = Integer.parseInt((String)o2);
        }
        if (a > b)
            i= 1;
        if (a < b)
            i= -1;
        if (a == b)
            i= 0;
        return i;
    }
}
