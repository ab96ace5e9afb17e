/*
 * Enumerates the seven constraint kinds; each constant supplies a one-letter code and a display
 * label through its own overrides, and lookup maps a code back to its constant. A new kind needs a
 * case in lookup, and one in Constraint.getErrorMessageTemplate, which otherwise yields an empty
 * template.
 */
package com.ellefen.xmlconverter.meta;

public enum ConstraintType
{
    allOrNone {
        public char code()
        {
            return 'P';
        }

        public String label()
        {
            return "Paired or Multiple";
        }
    }, //allOrNone 

    oneAndOnlyOne {
        public char code()
        {
            return 'O';
        }

        public String label()
        {
            return "Exactly One";
        }
    }, //oneAndOnlyOne 

    oneOrMore {
        public char code()
        {
            return 'R';
        }

        public String label()
        {
            return "Required";
        }
    }, //oneOrMore 

    oneOrNone {
        public char code()
        {
            return 'E';
        }

        public String label()
        {
            return "Exclusion";
        }
    }, //oneOrNone

    ifFirstThenAll {
        public char code()
        {
            return 'C';
        }

        public String label()
        {
            return "Conditional";
        }
    }, //ifFirstThenAll

    ifFirstThenAtLeastOneMore {
        public char code()
        {
            return 'L';
        }

        public String label()
        {
            return "List Conditional";
        }
    }, //ifFirstThenAtLeastOneMore

    ifFirstThenNoneOfTheOthers {
        public char code()
        {
            return 'F';
        }

        public String label()
        {
            return "If First, Then No Others";
        }
    }; //ifFirstThenNoneOfTheOthers

    /**
     * Every constant must override both abstract methods, since the enum declares no default.
     */
    public abstract char code();

    public abstract String label();

    static public ConstraintType lookup( char code )
    {
        // Matching is exact and case-sensitive, so 'p' or any unlisted character returns null,
        // which callers must handle.
        switch( code )
        {
        case 'P':
            return allOrNone;

        case 'O':
            return oneAndOnlyOne;

        case 'R':
            return oneOrMore;

        case 'E':
            return oneOrNone;

        case 'C':
            return ifFirstThenAll;

        case 'L':
            return ifFirstThenAtLeastOneMore;

        case 'F':
            return ifFirstThenNoneOfTheOthers;
        }
        return null;
    }
}
