package com.ellefen.xmlconverter.meta;

/**
An <CODE>Element</CODE> is a data-carrying node within a <CODE>Segment</CODE>.
*/
public interface Element
{
    /**
    The user may choose to modify an element's usage.
    By default, a field is marked as {@link #Unchanged}.
    <P>
    Each modifier has a code character and a mask character.
    */
    public static enum Modifier
    {
        /**
         * Unchanged.
         */
        Unchanged
        {
            // Unchanged and Used share the code ' '; mapping a code back to a modifier gives
            // Unchanged, so only the mask can tell Used apart.
            public char code() { return ' '; }
            public char mask() { return '.'; }
            public String toString() { return "Unchanged"; }
        },
        /**
         * Dependent.
         */
        Dependent
        {
            public char code() { return '&'; }
            public char mask() { return '&'; }
            public String toString() { return "Dependent"; }
        },
        /**
         * Must use field.
         */
        MustBeUsed
        {
            public char code() { return '!'; }
            public char mask() { return '@'; }
            public String toString() { return "Must be used"; }
        },
        /**
         * Use not recommended.
         */
        NotRecommended
        {
            public char code() { return '-'; }
            public char mask() { return '-'; }
            public String toString() { return "Not recommended"; }
        },
        /**
         * Used.
         */
        Used
        {
            public char code() { return ' '; }
            public char mask() { return '+'; }
            public String toString() { return "Used"; }
        },
        /**
         * Not used.
         */
        NotUsed
        {
            // NotUsed has the code '.', which is also Unchanged's mask, so callers must know
            // whether a character is a code or a mask.
            public char code() { return '.'; }
            public char mask() { return '#'; }
            public String toString() { return "Not used"; }
        },
        /**
         * Use recommended.
         */
        Recommended
        {
            public char code() { return '$'; }
            public char mask() { return '$'; }
            public String toString() { return "Recommended"; }
        },
        /**
         * Deleted.
         */
        Deleted
        {
            public char code() { return '~'; }
            public char mask() { return '~'; }
            public String toString() { return "Deleted"; }
        };

        public abstract char code();
        public abstract char mask();

        /**
         * Unknown characters map to Unchanged. A null argument throws NullPointerException on
         * unboxing.
         */
        public static Modifier toElementModifierFromCode(Character code)
        {
            switch(code.charValue()){
                case ' ':
                    return Unchanged;
                case '&':
                    return Dependent;
                case '!':
                    return MustBeUsed;
                case '-':
                    return NotRecommended;
                case '.':
                    return NotUsed;
                case '$':
                    return Recommended;
                case '~':
                    return Deleted;
                default:
                    return Unchanged;
            }
        }

        /**
         * This is the inverse of mask(); every modifier has a distinct mask, so this mapping
         * round-trips. Unknown characters give Unchanged.
         */
        public static Modifier toElementModifierFromMask(Character code)
        {
            switch(code.charValue()){
                case '.':
                    return Unchanged;
                case '&':
                    return Dependent;
                case '@':
                    return MustBeUsed;
                case '-':
                    return NotRecommended;
                case '+':
                    return Used;
                case '#':
                    return NotUsed;
                case '$':
                    return Recommended;
                case '~':
                    return Deleted;
                default:
                    return Unchanged;
            }
        }
    }

    /**
    A string which identifies an element within its segment parent.
    @return
        A String representing the address of an <CODE>Element</CODE>.
    */
    public String              getAddress();
    /**
    Get the requirement level of the <CODE>Element</CODE>.
    */
    public Requirement         getRequirement();
    /**
    Get the modifier applied to the particular <CODE>Element</CODE>.
    @return Element.Modifier
    */
    public Modifier            getModifier();
}
