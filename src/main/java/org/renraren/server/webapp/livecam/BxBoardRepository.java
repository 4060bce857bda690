/*
 * Keyed store of boards built on a plain HashMap, whose lookups come back already cast to BxBoard.
 */
package org.renraren.server.webapp.livecam;

import java.util.HashMap;

import org.renraren.custom.workspace.BxRepository;
import org.renraren.server.adapter.ApplicationAdapter;

public class BxBoardRepository extends BxRepository
{
    public BxBoardRepository()
    {
        repository = new HashMap();
    }
    
//////////////////////////////// IPersistable Implementations //////////////////////////////////////
    public HashMap toArray()
    {
        return null;
    }

    public BxBoard get(String sKey)
    {
        // Throws ClassCastException if something other than a BxBoard is stored under this key.
        return (BxBoard)repository.get(sKey);
    }

    public void serializeObject(ApplicationAdapter oApplication, String sDstFileName)
    {
    }
}
