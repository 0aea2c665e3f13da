/*
 * Checked exception reporting that an entity could not be created.
 */
package com.quavivex.cafe.ddsi;

public class CreationException
    extends DDSIException
{
    private static final long   serialVersionUID    = -8076947366019276858L;

    
    private static final String MSG_PREFIX =
        "Failed to create ";


    /**
     * The given name follows a fixed prefix, so "Participant on domain 3" from
     * DDSIParticipantFactory becomes "Failed to create Participant on domain 3".
     */
    public CreationException(
        String  entityName)
    {
        super(MSG_PREFIX + entityName);
    }


    public CreationException(
        String      entityName,
        Throwable   cause)
    {
        super(MSG_PREFIX + entityName, cause);
    }
}
