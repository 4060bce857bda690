/*
 * Keyed store whose lookups return BxBoardManager, so each id maps to one manager and its set of
 * boards.
 */
package org.renraren.server.webapp.livecam;

import java.util.HashMap;

import org.renraren.custom.workspace.BxRepository;
import org.renraren.server.adapter.ApplicationAdapter;

public class BxDomainManager extends BxRepository
{
///////////////////////////////// Working methods ////////////////////////////////////
    public BxDomainManager()
    {
        repository = new HashMap();
    }

//////////////////////////// IPersistent implementations ///////////////////////////
    public BxBoardManager get(String sId)
    {
        // Throws ClassCastException if a non-BxBoardManager value was stored under this id.
        return (BxBoardManager)repository.get(sId);
    }

    protected void serializeObject(ApplicationAdapter oApplication, String sDstFileName) 
    {
    }
    
    public HashMap toArray()
    {
        return null;
    }
}
