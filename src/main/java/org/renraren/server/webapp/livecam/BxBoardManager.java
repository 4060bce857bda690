/*
 * Holds the boards of a workspace in a BxBoardRepository keyed by board id, next to its own user
 * repository; add, get and remove cast to and from BxBoard.
 */
package org.renraren.server.webapp.livecam;

import org.renraren.custom.workspace.BxUserRepository;
import org.renraren.custom.workspace.BxWorkspace;

public class BxBoardManager extends BxWorkspace
{
////////////////////////////// Working methods ///////////////////////////////////////

    public BxBoardManager()
    {
        bxUserRepository = new BxUserRepository();
        bxObjectRepository = new BxBoardRepository();
    }
    
    public BxBoardRepository getObjectRepository()
    {
        return (BxBoardRepository)bxObjectRepository;
    }
    
    public void addObject(Object oObject)
    {
        BxBoard bxBoard = (BxBoard)oObject;
        // The key is the board's id at this moment, so calling setId on the board afterwards does
        // not move its entry.
        bxObjectRepository.put(bxBoard.getId(), bxBoard);
    }
    
    public void removeObject(String sDataId) 
    {
        bxObjectRepository.remove(sDataId);
    }

    public BxBoard getObject(String sDataId) 
    {
        return (BxBoard)bxObjectRepository.get(sDataId);
    }
}
