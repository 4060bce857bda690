/*
 * Stores a board's drawn objects by id, turns them into an index-keyed list of info maps, and
 * purges one owner's hidden objects.
 */
package org.renraren.server.webapp.livecam;

import java.util.HashMap;

import org.renraren.custom.workspace.BxRepository;
import org.renraren.server.adapter.ApplicationAdapter;

public class BxGraphRepository extends BxRepository
{
    public BxGraphRepository()
    {
        repository = new HashMap();
    }
    
//////////////////////////  Implementation of IPersistent ////////////////////////////////////
    public HashMap toArray()
    {
        int i = 0;
        HashMap<Integer, Object> aResult = new HashMap();
        // Keys run 0..n-1 in HashMap iteration order, so positions can change between calls. For
        // example, two objects give {0: info, 1: info}, and object ids are not part of the result.
        for (Object sKey : repository.keySet()) aResult.put(i++, ((BxGraphObject)repository.get(sKey)).getFullInfo());
        return aResult;
    }
    
    @Override
    public BxGraphObject get(String sId)
    {
        return (BxGraphObject)repository.get(sId);
    }

    public void serializeObject(ApplicationAdapter oApplication, String sDstFileName) 
    {
    }
    
   // Drops the owner's hidden objects and returns their ids, comma-separated
   public String removeHidden(String sOwnerId)
   {
       String sResult = "";
       BxGraphObject bxGraphObject;
       // Survivors go into a new map that then replaces repository, so nothing is removed from the
       // map while it is being iterated, which would throw ConcurrentModificationException.
       HashMap<String, Object> aResult = new HashMap();
       
       for (String sKey : repository.keySet())
       {
           bxGraphObject = (BxGraphObject)repository.get(sKey);
           
           // Keeps other owners' objects and this owner's visible ones. A stored object with a
           // null owner id throws NullPointerException here.
           if (!bxGraphObject.getOwnerId().equals(sOwnerId)) aResult.put(sKey, bxGraphObject); else
               if (bxGraphObject.isVisible()) aResult.put(sKey, bxGraphObject); else  
                   sResult += sKey+",";        
       }
       
       repository = aResult;
       
       // Strips the trailing comma: hidden ids a and b build "a,b," and return "a,b"; if none are
       // hidden the result is "".
       return (!sResult.equals("")) ? sResult.substring(0, sResult.length() - 1) : "";
   }
   
}
