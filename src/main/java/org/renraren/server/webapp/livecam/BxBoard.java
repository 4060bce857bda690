/*
 * Models one shared board: its id, author, title, type, user limit, security level and background
 * color, plus two stores of its own set up from BxWorkspace fields, a user repository and a
 * BxGraphRepository of drawn objects. Each new board takes a fresh string id from a class-wide
 * counter. Objects are added, looked up and removed by their own id through the graph repository.
 * getFullInfo builds the summary map for the board and counts the current users at call time.
 */
package org.renraren.server.webapp.livecam;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.renraren.custom.workspace.BxUserRepository;
import org.renraren.custom.workspace.BxWorkspace;

public class BxBoard extends BxWorkspace
{
//////////////////////////////////// Variables ///////////////////////////////////////    
    public static final String TYPE_VIEW = "view";
    public static final String TYPE_EDIT = "edit";

    public static final String SECURITY_PUBLIC = "public";
    public static final String SECURITY_PRIVATE = "private";

    // Ids count on from the creation time of the first board, so no two boards share one
    private static final AtomicInteger iLastId = new AtomicInteger(new java.util.Date().hashCode());
    /**
     * This runs before either constructor body, so each board takes the next counter value as a
     * decimal string; for example, with the counter at 1000 the next board gets "1001". setId can
     * later replace it.
     */
    private String sId = Integer.toString(iLastId.incrementAndGet());
    private String sAuthorId;
    private String sTitle;
    private String sType;
    private String sSecurity;

    private int iMaxUsersNumber;
    private int iBgColor;

    
///////////////////////////////// Working methods ////////////////////////////////////

    public BxBoard()
    {
        sAuthorId = "";
        sTitle = "";
        sType = "";
        iMaxUsersNumber = 0;
        iBgColor = 0;
        sSecurity = "";
        
        // Each board gets its own empty stores. getObjectRepository and the object methods below
        // cast bxObjectRepository back to the graph types.
        bxUserRepository = new BxUserRepository();
        bxObjectRepository = new BxGraphRepository();
    }
    
    public BxBoard(String sAuthorId, String sTitle, String sType, int iMaxUsersNumber, String sSecurity, int iBgColor)
    {
        // Unlike setType and setSecurity, this constructor stores type and security as passed,
        // without checking them against the constants.
        this.sAuthorId = sAuthorId;
        this.sTitle = sTitle;
        this.sType = sType;
        this.iMaxUsersNumber = iMaxUsersNumber;
        this.sSecurity = sSecurity;
        this.iBgColor = iBgColor;
        
        bxUserRepository = new BxUserRepository();
        bxObjectRepository = new BxGraphRepository();
    }
    
    public BxGraphRepository getObjectRepository()
    {
        return (BxGraphRepository)bxObjectRepository;
    }
    
    public void addObject(Object oObject) 
    {
        // Anything but a BxGraphObject throws ClassCastException here. An object whose id is
        // already present is put under that same key.
        BxGraphObject bxGraphObject = (BxGraphObject)oObject;
        bxObjectRepository.put(bxGraphObject.getId(), bxGraphObject);       
    }

    public void removeObject(String sObjectId) 
    {
        bxObjectRepository.remove(sObjectId);
    }
    
    public BxGraphObject getObject(String sObjectId) 
    {
        return (BxGraphObject)bxObjectRepository.get(sObjectId);
    }
    
    public void setId(String sId)
    {
        this.sId = sId;
    }
    
    public String getId()
    {
        return sId;
    }

    public void setAuthorId(String sAuthorId)
    {
        this.sAuthorId = sAuthorId;
    }

    public String getAuthorId()
    {
        return sAuthorId;
    }
    
    public void setTitle(String sTitle)
    {
        this.sTitle = sTitle;
    }
    
    public String getTitle()
    {
        return sTitle;
    }
    
    public void setType(String sType)
    {
        // A value other than TYPE_VIEW or TYPE_EDIT is ignored without error and the old type
        // stays. A null argument throws NullPointerException at equals.
        if (!sType.equals(TYPE_VIEW) && !sType.equals(TYPE_EDIT)) return;
        this.sType = sType;
    }
    
    public String getType()
    {
        return sType;
    }
    
    public void setMaxUsersNumber(int iMaxUsersNumber)
    {
        this.iMaxUsersNumber = iMaxUsersNumber;
    }
    
    public int getMaxUsersNumber()
    {
        return iMaxUsersNumber;
    }
    
    public void setSecurity(String sSecurity)
    {
        // The same rule as setType applies: only SECURITY_PUBLIC or SECURITY_PRIVATE is kept, and
        // null throws at equals.
        if (!sSecurity.equals(SECURITY_PUBLIC) && !sSecurity.equals(SECURITY_PRIVATE)) return;
        this.sSecurity = sSecurity;
    }
    
    public String getSecurity()
    {
        return sSecurity;
    }

    public void setBgColor(int iBgColor)
    {
        this.iBgColor = iBgColor;
    }
    
    public int getBgColor()
    {
        return iBgColor;
    }
    
    public HashMap<String, Object> getFullInfo()
    {
        HashMap<String, Object> aBoardInfo = new HashMap();

        // Author id and background color are left out of this map. usersCurrent is read once here,
        // so later joins or exits do not change a map already returned.
        aBoardInfo.put("id", sId);
        aBoardInfo.put("title", sTitle);
        aBoardInfo.put("type", sType);
        aBoardInfo.put("usersCurrent", bxUserRepository.getSize());
        aBoardInfo.put("usersMax", iMaxUsersNumber);
        aBoardInfo.put("security", sSecurity);

        return aBoardInfo;
    }
}
