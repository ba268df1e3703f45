/*
 * Shortens a string so its pixel width under a given FontMetrics fits a limit, putting a marker
 * text where characters were cut. ensureLimited checks its arguments, returns strings that already
 * fit unchanged, and otherwise picks one of four clip modes. Each mode calls findFitIndex once or
 * twice to count how many code points fit into the width left after the marker. In the two-sided
 * modes the first call reports its used width through an AtomicInteger, so the second call gets
 * only the remainder.
 */
package com.zalrelix.commonutil.gui.base;

import java.awt.FontMetrics;
import java.util.concurrent.atomic.AtomicInteger;

//
// Utils for work with text on JAVA AWT and GRAPHICS2D
//
public class GuiTextUtil {

    private GuiTextUtil() {}

    private static final int DEFAULT_LEFT = 100;
    /**
     * Clip modes for ensureLimited, validated as the consecutive range LEFT..BOTH: LEFT cuts the
     * start, RIGHT the end, CENTER the middle, and BOTH cuts both ends and keeps the middle.
     */
    public static final int LEFT = DEFAULT_LEFT;
    public static final int RIGHT = 101;
    public static final int CENTER = 102;
    public static final int BOTH = 103;
    private static final int DEFAULT_BOTH = BOTH;

    // Walks code points from i towards iEnd while their summed width fits into wAdd; returns the stop index
    private static final int findFitIndex(
            String str, final FontMetrics fm,
            int i, final int iEnd,
            final int wAdd,
            final AtomicInteger ref_wSum
            ) {
        int wSum = 0;
        // With no width budget nothing fits; ref_wSum is not written on this path, so callers
        // pre-set it to 0.
        if ( wAdd <= 0 )
            return i;
        final boolean backward = i>iEnd;
        int cpLen;
        for( ; backward ? (i>=iEnd) : (i<=iEnd) ; i += backward ? -cpLen : cpLen ) {
            // Going backward, i is the last char of a code point, so codePointBefore(i+1) reads a
            // whole surrogate pair ending at i and cpLen then steps back over both chars.
            final int cp = backward ? str.codePointBefore(i+1) : str.codePointAt(i);
            final int wSumNew = wSum + fm.charWidth(cp);
            if(wSumNew>wAdd)
                break;
            wSum = wSumNew;
            cpLen = Character.charCount(cp);
        }
        if ( null != ref_wSum )
            ref_wSum.set( wSum );
        // Forward, this is the index of the first code point that did not fit (iEnd+1 if all fit);
        // backward, it is the last char of the first code point that did not fit (iEnd-1 if all
        // fit), so the kept tail starts at the result plus one.
        return i;
    }//findFitIndex

    public static final String ensureLimited(
            final String strIn,
            final java.awt.FontMetrics fm,
            final int wLim,
            final String textAdd,
            final int clipAlign
            ) throws IllegalArgumentException, NullPointerException
    {
        if ( null == strIn )
            throw new NullPointerException("strIn");
        if ( null == fm )
            throw new NullPointerException("fm");
        if ( null == textAdd )
            throw new NullPointerException("textAdd");
        if ( wLim < 0  )
            throw new IllegalArgumentException("Negative max width: " + wLim);
        if ( clipAlign < LEFT  ||  clipAlign > BOTH )
            throw new IllegalArgumentException("invalid clip position " + clipAlign);
        final int len = strIn.length();
        if ( len <= 0 )
            return strIn;
        final int w = fm.stringWidth(strIn);
        if ( w <= wLim )
            return strIn;
        final int wAdd = fm.stringWidth(textAdd);
        // If the marker alone reaches the limit, the marker itself is clipped with an empty
        // marker; with wLim 0 that call recurses once more with an empty string, which is returned
        // as is.
        if ( wLim <= wAdd )
            return ensureLimited( textAdd, fm, wLim, "", clipAlign );

        switch( clipAlign )
        {
            case LEFT:
            {
                final int iStart = len-1;
                // Example with 10px per char: "abcdefgh", wLim 50, marker "..." (30px) leaves
                // 20px; the backward walk keeps "h" and "g", stops at index 5, so the result is
                // "...gh".
                final int iNew = 1 + findFitIndex( strIn, fm, iStart, 0, wLim-wAdd, null );
                return textAdd + strIn.substring(iNew,len);
            }

            case RIGHT:
            {
                // Same example: the forward walk keeps "a" and "b" and stops at index 2, giving
                // "ab...".
                final int iNew = findFitIndex( strIn, fm, 0, len-1, wLim-wAdd, null );
                return strIn.substring(0,iNew) + textAdd;
            }

            case CENTER:
            {
                // Same example: half of 20px is 10, so the front keeps "a" (w2 = 10) and the tail
                // gets the remaining 10px and keeps "h", giving "a...h"; an odd leftover pixel
                // goes to the tail.
                final int wHalf = (wLim-wAdd) / 2;
                final AtomicInteger w2 = new AtomicInteger(0);
                final int iNew1 = findFitIndex( strIn, fm, 0, len-1, wHalf, w2 );
                final int iNew2 = findFitIndex( strIn, fm, len-1, 0, wLim-wAdd-w2.intValue(), null );
                final StringBuilder sb = new StringBuilder( iNew1 + iNew2 + textAdd.length() );
                sb.append( strIn.substring(0,iNew1) );
                sb.append( textAdd );
                sb.append( strIn.substring(iNew2+1) );
                return sb.toString();
            }

            case BOTH:
            {
                // Two markers do not fit, so the doubled marker is clipped instead.
                if ( wLim <= 2*wAdd )
                    return ensureLimited( textAdd+textAdd, fm, wLim, "", clipAlign);
                // Example with 10px per char: "abcdefghij", wLim 80, marker 30px: wHalf 10 and ic
                // 5; backward from index 4 keeps "e" (iLeft 3), forward from 5 keeps "f" (iRight
                // 6), giving "...ef...".
                final int wHalf = wLim / 2 - wAdd;
                final int ic = len / 2;
                final AtomicInteger w2 = new AtomicInteger(0);
                final int iLeft = findFitIndex( strIn, fm, ic-1, 0, wHalf, w2 );
                final int iRight = findFitIndex( strIn, fm, ic, len-1, wLim-2*wAdd-w2.intValue(), null );
                final StringBuilder sb = new StringBuilder( iRight-iLeft + 2*textAdd.length() );
                sb.append( textAdd );
                sb.append( strIn.substring(iLeft+1,iRight) );
                sb.append( textAdd );
                return sb.toString();
            }

            default:
                break;
        }
        throw new IllegalStateException();
    }//ensureLimited

}//GuiTextUtil
