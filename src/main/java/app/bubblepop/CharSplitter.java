package app.bubblepop;

import java.util.Enumeration;
import java.util.Vector;

import multime.MultiME;

public final class CharSplitter {

    static {
        MultiME.classLoaded("z.q");
    }

    public int 				remaining;
    public Enumeration 			iterator;
	public Vector 				tokens;

	/**
     * Creates a string splitter instance
     * 
     * @param _source Source string to split upon
     * @param _delimiter Delimiter character to split on
     */
	public CharSplitter(final String _source, final char _delimiter) {
        this.remaining 			= 0;
        split(_source, _delimiter);
    }    
    
    /**
     * Utility method to split a string by delimiters.
     * 
     * @param _source Source string to split upon
     * @param _delimiter Delimiter character to split on
     */
    private void split(final String _source, final char _delimiter) {
    	this.tokens = new Vector();
        int baseIndex 		= 0;
        int endIndex 		= _source.indexOf(_delimiter);
        while (endIndex >= 0) {
            this.tokens.addElement(_source.substring(baseIndex, endIndex));
            baseIndex 		= endIndex + 1;
            endIndex 		= _source.indexOf(_delimiter, baseIndex);
        }
        final String rest = _source.substring(baseIndex);
        // Only a non-empty tail is kept, so a trailing delimiter adds no empty token, while empty
        // tokens between adjacent delimiters stay: "a,,b," yields "a", "", "b".
        if(!rest.equals("")) {
        	this.tokens.addElement(_source.substring(baseIndex));
        }
        // Callers size arrays from this count before calling next(), which lowers it by one for
        // each token returned.
        this.remaining 		= this.tokens.size();
        this.iterator = this.tokens.elements();
    }

	/**
     * Return next string in the series.
     * @return String for next
     */
    public final String next() {
        --this.remaining;
        return (String) this.iterator.nextElement();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z.q");
    }

    public static void staticSuperCleaningRoutine() {}
    
}
