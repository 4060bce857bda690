/*
 * Holds per-client state: the server connection it wraps, nick, media and restriction flags, a
 * privilege level, the clients it allows, and its published streams. The client ID is read through
 * the connection rather than stored. The allow-list methods lock this object, while removeStream
 * locks the stream set itself.
 */
package org.renraren.server.webapp.lightIRC.vo;

import java.util.HashSet;
import java.util.Set;

import org.renraren.server.api.IConnection;

public class ClientVO
	{
		private IConnection red5Connection;
		private String nick;
		private boolean webcam;
		private boolean audio;
		private boolean restricted;
		public static enum Level {OWNER, ADMIN, OPERATOR};
		/**
		 * Null means the client holds none of the three levels.
		 */
		private Level level = null;
		private Set<ClientVO> allowList = new HashSet<ClientVO>();
		private Set<StreamVO> streams = new HashSet<StreamVO>();

		public IConnection getRed5Connection()
			{
				return red5Connection;
			}
		
		public void setRed5Connection(IConnection red5Connection)
			{
				this.red5Connection = red5Connection;
			}

		public String getClientID()
			{
				// Yields null until a connection has been set.
				return red5Connection!=null?red5Connection.getClient().getId():null;
			}

		public String getNick()
			{
				return nick;
			}

		public void setNick(String nick)
			{
				this.nick = nick;
			}
		
		public boolean isWebcam()
			{
				return webcam;
			}
		
		public void setWebcam(boolean webcam)
			{
				this.webcam = webcam;
			}
		
		public boolean isAudio()
			{
				return audio;
			}
		
		public void setAudio(boolean audio)
			{
				this.audio = audio;
			}

		public boolean isRestricted()
			{
				return restricted;
			}

		public void setRestricted(boolean restricted)
			{
				this.restricted = restricted;
			}
			
		public Level getLevel()
			{
				return level;
			}


		public void setLevel(Level level)
			{
				this.level = level;
			}

		public Set<StreamVO> getStreams()
			{
				return streams;
			}
		
		public StreamVO removeStream(String internalName)
			{
				synchronized (streams)
					{
						for(StreamVO stream:streams)
							{
								// The method returns right after removing, so the loop never
								// advances past a changed set; only the first match is removed,
								// and null means none matched.
								if(stream.getInternalName().equals(internalName))
									{
										streams.remove(stream);
										return stream;
									}
							}
						return null;
					}
			}
		
		/**
		 * ClientVO does not override equals or hashCode, so membership is by identity.
		 */
		public synchronized boolean isAllowed(ClientVO allow)
			{
				return allowList.contains(allow);
			}
		
		public synchronized void setAllow(ClientVO allow)
			{
				if(! isAllowed(allow)) // Set only if not already set
					{
						allowList.add(allow);
					}
			}

		public synchronized void removeAllow(ClientVO allow)
			{
				allowList.remove(allow);
			}
	}
