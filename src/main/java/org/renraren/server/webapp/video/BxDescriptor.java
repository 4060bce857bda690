/*
 * Keeps an entry's id, nick and profile together with two counters, a total and an active count.
 * The add, remove and activate methods adjust those counters, and getFullInfo turns the state into
 * a map.
 */
package org.renraren.server.webapp.video;

import java.util.HashMap;

public class BxDescriptor {
  private String id;
  private String nick;
  private String profile;
  /**
   * Both counters are boxed, so a null count makes any increment or decrement throw
   * NullPointerException.
   */
  private Integer activeCount;
  private Integer allCount;

  public BxDescriptor( String id, String nick, String profile,
                       Integer activeCount, Integer allCount
  ) {
    this.id = id;
    this.nick = nick;
    this.profile = profile;
    this.activeCount = activeCount;
    this.allCount = allCount;
  }

  public String getId() { return this.id; }

  public String getNick() { return this.nick; }

  public void setNick( String nick ){ this.nick = nick; }

  public String getProfile() { return this.profile; }

  public void setProfile( String profile ){ this.profile = profile; }

  public Integer getActiveCount() { return this.activeCount; }

  public Integer getAllCount() { return this.allCount; }

  public void addNonActive() {
    this.allCount++;
  }

  /**
   * Raises both counters, while addNonActive raises only the total.
   */
  public void addActive() {
    this.activeCount++;
    this.allCount++;
  }

  public void removeNonActive() {
    this.allCount--;
  }

  public void removeActive() {
    this.allCount--;
    this.activeCount--;
  }

  /**
   * Moves an already counted item to active by raising only activeCount, so the total stays the
   * same.
   */
  public void activate() {
    this.activeCount++;
  }

  public HashMap<String, Object> getFullInfo() {
    HashMap<String, Object> aResult = new HashMap<String, Object>();
    aResult.put("id", this.id);    
    aResult.put("nick", this.nick);
    aResult.put("profile", this.profile);
    // Approval is the number of items not yet active, for example all 5 with active 3 gives
    // approval 2.
    aResult.put( "approval", this.allCount - this.activeCount );
    aResult.put( "all", this.allCount );

    return aResult;
  }
}
