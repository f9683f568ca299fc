/*
 * Holds seven public compile-time int constants, with no methods, instances or mutable state.
 */
package com.unity3d.services.hNa.gcindotfehftotinfcodohe;

public final class wbmuaqblrjvvbjjvljlpwjysjawbr {

    /**
     * Compile-time constants are inlined into any class that reads them, so a changed value takes
     * effect there only after recompiling that class.
     */
    public static final int ACSQPXDRUQ = 185737734;
    public static final int GSERVDJCCP = -1766729899;
    public static final int GUOYZBLKHT = 2028119035;
    public static final int GUUIPEQJHN = 471346101;
    public static final int RXSBTUWUYK = -28655673;
    public static final int UAMXFZGERN = 2127930401;
    public static final int VTDRMOJVSA = 2020937932;

}
