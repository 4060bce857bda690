/*
 * Holds a stream's internal name, fixed at construction and read-only afterwards.
 */
package org.renraren.server.webapp.lightIRC.vo;

public class StreamVO
	{
		private final String internalName;

		public StreamVO(String internalName)
			{
				this.internalName = internalName;
			}

		public String getInternalName()
			{
				return internalName;
			}
	}
