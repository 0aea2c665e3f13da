/*
 * Checked base exception of this layer; CreationException extends it, and both constructors pass
 * message and cause to Exception.
 */
package com.quavivex.cafe.ddsi;

public class DDSIException
    extends Exception
{
    private static final long   serialVersionUID    = 4999517539169700575L;


    public DDSIException(
        String  msg)
    {
        super(msg);
    }


    public DDSIException(
        String      msg,
        Throwable   cause)
    {
        super(msg, cause);
    }
}
