/*
 * A serializable record for one camera: its DID, password, display name, connection state, session
 * and unique ids, an update marker, an integer flag and a PCSInfo object. Of the accessors, only
 * setState is synchronized.
 */
package com.brisazo.elrocam;

import com.whiftec.util.Util;
import com.whiftec.wftl.PCSInfo;

import java.io.Serializable;

public class JCamera implements Serializable
{
	/**
	 * The values stored through setState; a new camera's state is 0, the same as
	 * CAMERA_STATE_NONE.
	 */
	public static final int CAMERA_STATE_NONE 			= 0;
	public static final int CAMERA_STATE_CONNECTING 	= 1;
	public static final int CAMERA_STATE_DISCONNECTED 	= 2;
	public static final int CAMERA_STATE_CONNECTED		= 3;
	public static final int CAMERA_STATE_AUTHFAILED		= 4;

	private static final long serialVersionUID = 1L;
	private String	DID;
	private String	passwd;
	private String	name;
	private int		state;
	private long	uniqueId;
	private boolean updated = false;
	/**
	 * Stays -1 until setSessionId is called.
	 */
	private int sessionid = -1;
	
	private int flag = 18;
	
	/**
	 * Each camera creates its own PCSInfo, and getPCSInfo hands out that same instance, so callers
	 * change it in place.
	 */
	private PCSInfo mPCSInfo = new PCSInfo();

	public String getDID()
	{
		return DID;
	}

	public void setDID(String did)
	{
		DID = did;
	}

	public String getPassword()
	{
		return passwd;
	}

	public void setPassword(String pwd)
	{
		passwd = pwd;
	}

	// SHA-1 code built from the DID and password
	public String getSha1Key()
	{
		return Util.genSHA1Code(DID, passwd);
	}
	
	/**
	 * Returns the name when it is non-null and non-empty, and otherwise the DID; a name of ""
	 * gives the DID.
	 */
	public String getIdStr()
	{
		if (name != null && name.length() > 0) {
			return name;
		}
		return DID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getState()
	{
		return state;
	}
	
	/**
	 * Only this setter is synchronized; getState reads the field without the lock.
	 */
	public synchronized void setState(int state)
	{
		this.state = state;
	}
	
	public void setUpdated(boolean updated)
	{
		this.updated = updated;
	}
	
	public boolean getUpdated()
	{
		return this.updated;
	}

	public int getSessionId()
	{
		return sessionid;
	}
	
	public void setSessionId(int sid)
	{
		this.sessionid = sid;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}

	public void setUniqueId(long id)
	{
		uniqueId = id;
	}
	
	public int getFlag()
	{
		return flag;
	}

	public void setFlag(int flag)
	{
		this.flag = flag;
	}
	
	public PCSInfo getPCSInfo()
	{
		return mPCSInfo;
	}
}
