/*
 * Identifies a device by UDN and keeps its descriptor URL plus, when built from a server entry,
 * that entry. getType reports the entry's type, or NONE without one, and the browse action uses it
 * to pick the ID type for parsing.
 */
package com.zalvavex.android.chcontrol.torlenia;

import java.net.URL;

import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.types.UDN;

/**
 * Device identity that carries the descriptor URL and, optionally, the Torlenia server entry it
 * came from.
 */
public class TorleniaDeviceIdentity extends DeviceIdentity
{
	public TorleniaItem server;
	public final URL descriptorUrl;
	
	public TorleniaDeviceIdentity(UDN udn, URL desciptorURL)
	{
		super(udn);
		
		this.descriptorUrl = desciptorURL;
		this.server = null;
	}
	
	/**
	 * Copies the descriptor URL and server entry from source under a new UDN.
	 */
	public TorleniaDeviceIdentity(UDN udn, TorleniaDeviceIdentity source)
	{
		super(udn);
		
		this.descriptorUrl = source.descriptorUrl;
		this.server = source.server;
	}
	
	/**
	 * The UDN is derived from the server entry's UUID.
	 */
	public TorleniaDeviceIdentity(TorleniaItem server, URL desciptorURL)
	{
		super(new UDN(server.getUuid()));
		
		this.descriptorUrl = desciptorURL;
		this.server = server;
	}
	
	public TorleniaItem getServer()
	{
		return server;
	}
	
	public TorleniaManager.Type getType()
	{
		if (server != null)
		{
			return server.getType();
		}
		else
		{
			return TorleniaManager.Type.NONE;
		}
	}
	
	public URL getDescriptorURL()
	{
		return descriptorUrl;
	}
	
	@Override
	public String toString()
	{
		return "(" + this.getClass().getName() + ") UDN: " + this.getUdn() + ", Descriptor: " + this.getDescriptorURL();
	}
}
