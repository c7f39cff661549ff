/*
 * Holds byte constants for terminal escape sequences, starting with ESC and '[', and fields for
 * one command code with two numeric arguments.
 */
package ru.jalrerex.barsterminal.backend;

public class EscCommand {

    public final static byte ESC=0x1B;
    public final static byte SQ_BRACKET=0x5B;
    public final static byte SCRN_CLEAR=0x4A;
    public final static byte ROW_LEFT_CLEAR=0x4B;
    public final static byte ROWS_UP=0x41;
    public final static byte ROWS_DOWN=0x42;
    public final static byte COLS_RIGHT=0x43;
    public final static byte COLS_LEFT=0x44;
    public final static byte POS_SET1=0x48;
    public final static byte POS_SET2=0x66;
    public final static byte POS_SAVE=0x73;
    public final static byte POS_REST=0x75;
    public final static byte SEL_EN=0x6D;
    public final static byte SEMICOLON=0x3B;

    /**
     * x and y start at 0, so an argument left unset reads as 0.
     */
    public int cmd;
    public int x=0;
    public int y=0;
}
