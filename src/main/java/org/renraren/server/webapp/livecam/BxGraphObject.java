/*
 * Represents one drawn item on a board: its id, the id of the user who owns it, a visibility flag
 * that starts true, and an opaque description. getFullInfo exposes only the flag and the
 * description.
 */
package org.renraren.server.webapp.livecam;

import java.util.HashMap;

public class BxGraphObject 
{
///////////////////////////// Variables & Constants //////////////////////////////////
    private String sId;
    private String sOwnerId;
    /**
     * Boxed Boolean: if setVisible(null) is called, removeHidden throws NullPointerException when
     * it unboxes this flag for that owner's objects.
     */
    private Boolean bVisible;
    private Object oDescription;
            
///////////////////////////////// Working methods ////////////////////////////////////

    public BxGraphObject(String sId, String sOwnerId, Object oDescription)
    {
        this.sId = sId;
        this.sOwnerId = sOwnerId;
        this.bVisible = true;
        this.oDescription = oDescription;
    }
    
    public String getId()
    {
        return this.sId;
    }
    
    public String getOwnerId()
    {
        return this.sOwnerId;
    }
    
    public void setDescription(Object oDescription)
    {
        this.oDescription = oDescription;
    }
    
    public Object getDescription()
    {
        return this.oDescription;
    }
    
    public void setVisible(Boolean bVisible)
    {
        this.bVisible = bVisible;
    }
    
    public Boolean isVisible()
    {
        return this.bVisible;
    }
    
    public HashMap<String, Object> getFullInfo()
    {
        HashMap<String, Object> aResult = new HashMap();
        
        aResult.put("visible", bVisible);
        aResult.put("description", oDescription);
        
        return aResult;
    }
}
