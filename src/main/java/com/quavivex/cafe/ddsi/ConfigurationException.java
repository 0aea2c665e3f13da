package com.quavivex.cafe.ddsi;

/**
 * Thrown while loading the configuration when an option is deprecated in the given combination
 * or holds a value that is not accepted. Unchecked, since loading declares no exception.
 */
public class ConfigurationException
    extends RuntimeException
{
    private static final long   serialVersionUID    = -3518420773261095817L;


    public ConfigurationException(
        String  msg)
    {
        super(msg);
    }
}
