/*
 * A BxUser for boards that carries an extra description of any type; each constructor hands its
 * arguments straight to the matching BxUser constructor.
 */
package org.renraren.server.webapp.livecam;

import java.util.HashMap;

import org.renraren.custom.user.BxUser;
import org.renraren.server.net.rtmp.RTMPConnection;

public class BxBoardUser extends BxUser
{
////////////////////////////// Variables /////////////////////////////////////////////
    protected Object description;

///////////////////////////////// Working methods ////////////////////////////////////
    public BxBoardUser()
    {
    }

    public BxBoardUser(String sId)
    {
        super(sId);
    }

    public BxBoardUser(String sId, String sDomain, RTMPConnection oConnection)
    {
        super(sId, sDomain, oConnection);
    }
    
    public void setDescription(Object description)
    {
        this.description = description;
    }
    
    public Object getDescription()
    {
        return description;
    }

/////////////////////////////// IPersistable Implementations ///////////////////////
    public HashMap toArray() 
    {
        return null;
    }
}
