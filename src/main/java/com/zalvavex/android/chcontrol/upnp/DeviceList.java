package com.zalvavex.android.chcontrol.upnp;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import playlist2.ContentListener;

/**
 * Raw list of DeviceEntry. Every mutating override calls eListener.onContentChanged after the
 * change, even when nothing changed, e.g. removing an absent object. add and set throw
 * ClassCastException for non-DeviceEntry elements.
 */
public class DeviceList extends ArrayList
{

	public ContentListener eListener = null;
	public Parcelable savedState = null;
	
	//------------------------- INTERFACE IMPLEMENTATION -----------------------
	@Override
	public Object clone() {
		// The copy shares the listener. savedState is reset so the copy starts without one.
		DeviceList result = (DeviceList)super.clone();
		result.eListener = eListener;
		// El estado guardado no se copia.
		result.savedState = null;
		return result;
	}

	@Override
	public void add(int index, Object object) {
		// add and set route through insert, addDevice and replaceAt so that each single-element
		// change notifies in one place.
		insert(index, (DeviceEntry)object);
	}

	@Override
	public boolean addAll(Collection collection) {

		// Notifies once for the whole batch. Elements here are not cast, so they are not checked
		// to be DeviceEntry.
		boolean result = super.addAll(collection);

		// Notificamos el cambio.
		if (eListener != null) {
			eListener.onContentChanged(this);
		}

		return result;
	}

	@Override
	public boolean addAll(int location, Collection collection) {

		boolean result = super.addAll(location, collection);

		// Notificamos el cambio.
		if (eListener != null) {
			eListener.onContentChanged(this);
		}

		return result;
	}

	@Override
	public boolean add(Object object) {
		return addDevice((DeviceEntry)object);
	}
	
	@Override
	public void clear() {
		super.clear();
		// Notificamos el cambio.
		if (eListener != null) {
			eListener.onContentChanged(this);
		}
	}

	@Override
	public boolean remove(Object object) {
		boolean result = super.remove(object);
		// Notificamos el cambio.
		if (eListener != null) {
			eListener.onContentChanged(this);
		}
		return result;
	}

	@Override
	public void removeRange(int fromIndex, int toIndex) {
		// ArrayList declares removeRange protected; it is public here and also notifies.
		super.removeRange(fromIndex, toIndex);
		// Notificamos el cambio.
		if (eListener != null) {
			eListener.onContentChanged(this);
		}
	}

	@Override
	public DeviceEntry remove(int location) {
		DeviceEntry result = (DeviceEntry)super.remove(location);
		// Notificamos el cambio.
		if (eListener != null) {
			eListener.onContentChanged(this);
		}
		return result;
	}
	
	@Override
	public Object set(int index, Object object) {
		return replaceAt(index, (DeviceEntry)object);
	}

	//--------------- SPECIFIC IMPLEMENTATION
	public boolean addDevice(DeviceEntry device) {
		// NO ANADIR MAS ELEMENTOS EN ESTE METODO,
		// METERSE EN LOS OTROS METODOS add
		// de este contexto.
		boolean result = super.add(device);
		// Notificamos el cambio.
		if (eListener != null) {
			eListener.onContentChanged(this);
		}
		return result;
	}

	public void insert(int location, DeviceEntry device) {
		// NO ANADIR MAS ELEMENTOS EN ESTE METODO,
		// METERSE EN LOS OTROS METODOS add
		// de este contexto.
		super.add(location, device);
		// Notificamos el cambio.
		if (eListener != null) {
			eListener.onContentChanged(this);
		}
	}

	public DeviceEntry[] filterByType(UPNPContentItem.IDType type) {

		// Returns null, not an empty array, when type is null or nothing matches.
		DeviceEntry[] result = null;
		List<DeviceEntry> tmpResult = null;

        // LAS Radios de Torlenia y los podcast de Torlenia se agrupan
        // juntas.
        if (UPNPContentItem.IDType.TORLENIA_PODCAST.equals(type)) {
            // A podcast request is answered with the entries whose ID type is TORLENIA_RADIO.
            type = UPNPContentItem.IDType.TORLENIA_RADIO;
        }

		if (type != null) {

			for (int i = 0; i < this.size(); i++) {
				DeviceEntry device = (DeviceEntry)this.get(i);
				if (device != null && type.equals(device.getIdType())) {

					// Inicializando.
					if (tmpResult == null) {
						tmpResult = new ArrayList<DeviceEntry>();
					}

					// Agregar a la lista.
					tmpResult.add(device);

				}
			}

		}

		// La lista filtrada esta lista?
		if (tmpResult != null) {

			// Convirtiendo la lista a arreglo.
			result = tmpResult.toArray(
                    new DeviceEntry[tmpResult.size()]
            );

		}

		return result;
	
	}
	
	public DeviceEntry findByUdn(String udn) {
		
		// Compares against the UDN's string form, ignoring case. Returns the first match, or null
		// if udn is null or nothing matches.
		DeviceEntry result = null;

		if (udn != null) {
			
			for (int i = 0; i < this.size(); i++) {
				
				DeviceEntry device = (DeviceEntry)this.get(i);
				
				if (
					device != null &&
					device.getDevice() != null &&
					device.getDevice().getIdentity().getUdn() != null && 
					udn.equalsIgnoreCase(device.getDevice().getIdentity().getUdn().toString())
				) {
					result = device;
					break;
				}
				
			}
			
		}
		
		return result;
		
	}

	public DeviceEntry replaceAt(int location, DeviceEntry device) {
		DeviceEntry result = (DeviceEntry)super.set(location, device);
		// Notificamos el cambio.
		if (eListener != null) {
			eListener.onContentChanged(this);
		}
		return result;
	}

	public void setListener(ContentListener listener) {
		this.eListener = listener;
	}

}
