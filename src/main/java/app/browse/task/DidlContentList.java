/*
 * Keeps the library's separate container and item lists and, next to them, one combined list of
 * every object the add methods received, in arrival order. The set methods rebuild that combined
 * list as all containers followed by all items. The conversion methods rebuild an object as a more
 * specific library type when its upnp class string calls for one, and music artists become
 * ArtistContainer. replaceGenericContainerAndItems applies this to the whole content while keeping
 * the split lists and the combined list in step.
 */
package app.browse.task;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Album;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.GenreContainer;
import org.jupnp.support.model.container.MovieGenre;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.MusicArtist;
import org.jupnp.support.model.container.MusicGenre;
import org.jupnp.support.model.container.PersonContainer;
import org.jupnp.support.model.container.PhotoAlbum;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.container.StorageSystem;
import org.jupnp.support.model.container.StorageVolume;
import org.jupnp.support.model.item.AudioBook;
import org.jupnp.support.model.item.AudioBroadcast;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Movie;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.MusicVideoClip;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.PlaylistItem;
import org.jupnp.support.model.item.TextItem;
import org.jupnp.support.model.item.VideoBroadcast;
import org.jupnp.support.model.item.VideoItem;

/**
 * A subclass of a DIDLContent, which adds a number of functions to the class.
 */
public class DidlContentList extends DIDLContent
{
	
	/**
	 * Combined view of containers and items. The set methods and replaceGenericContainerAndItems
	 * replace it wholesale instead of clearing it, so a reference taken from getAllObjects can
	 * stop reflecting the content.
	 */
	public List allObjects = new ArrayList();
	
	public DidlContentList() {
		super();
	}
	
	public DidlContentList addContainer(Container container) {
		super.addContainer(container);
		DIDLObject obj = (DIDLObject) container;
		getAllObjects().add(obj);
		return this;
	}
	
	public DidlContentList addItem(Item item) {
		super.addItem(item);
		DIDLObject obj = (DIDLObject) item;
		getAllObjects().add(obj);
		return this;
	}
	
	/**
	 * Only DIDLObject instances join the combined list; other objects go to the parent alone.
	 */
	public DidlContentList addObject(Object object) {
		super.addObject(object);
		if(object instanceof DIDLObject) {
			getAllObjects().add((DIDLObject) object);
		}
		return this;
	}
	
	public List<DIDLObject> getAllObjects() {
		return allObjects;
	}
	
	/**
	 * Since we can have abstract classes for the Clings class hierarchy but still have concrete
	 * classes we need to pick between the specific one if we have an UPNP class value
	 */
	@SuppressWarnings("unchecked")
	public Container toSpecificContainer(Container container)
	{
		Container answer;
		// Matching is by exact equality of the upnp class string, so branch order does not matter.
		// A value with no branch keeps the original instance.
		String className = container.getClazz().getValue();
		
		if(Album.CLASS.getValue().equals(className)) {
			answer = new Album(container);
		} else if(MusicAlbum.CLASS.getValue().equals(className)) {
			answer = new MusicAlbum(container);
		} else if(PhotoAlbum.CLASS.getValue().equals(className)) {
			answer = new PhotoAlbum(container);
		} else if(GenreContainer.CLASS.getValue().equals(className)) {
			answer = new GenreContainer(container);
		} else if(MusicGenre.CLASS.getValue().equals(className)) {
			answer = new MusicGenre(container);
		} else if(MovieGenre.CLASS.getValue().equals(className)) {
			answer = new MovieGenre(container);
		} else if(PlaylistContainer.CLASS.getValue().equals(className)) {
			answer = new PlaylistContainer(container);
		} else if(PersonContainer.CLASS.getValue().equals(className)) {
			answer = new PersonContainer(container);
		} else if(MusicArtist.CLASS.getValue().equals(className)) {
			// A music artist becomes ArtistContainer so the description accessors are available on
			// it.
			answer = new ArtistContainer(container);
		} else if(StorageSystem.CLASS.getValue().equals(className)) {
			answer = new StorageSystem(container);
		} else if(StorageVolume.CLASS.getValue().equals(className)) {
			answer = new StorageVolume(container);
		} else if(StorageFolder.CLASS.getValue().equals(className)) {
			answer = new StorageFolder(container);
		} else {
			answer = container;
		}
		
		// Child items are converted too and set on the result, so the returned container, new or
		// original, carries specific item types.
		List containers = container.getItems();
		List list = replaceGenericItems(containers);
		
		answer.setItems(list);
		
		return answer;

	}
	
	/**
	 * Since we can have abstract classes for the Clings class hierarchy but still have concrete
	 * classes we need to pick between the specific one if we have an UPNP class value
	 */
	public Item toSpecificItem(Item item)
	{
		// Uses the same exact-match rule as for containers. For example, a music track class value
		// yields a new MusicTrack copy, and an unknown value returns the argument itself.
		String className = item.getClazz().getValue();
		
		if(AudioItem.CLASS.getValue().equals(className)) {
			return new AudioItem(item);
		} else if(MusicTrack.CLASS.getValue().equals(className)) {
			return new MusicTrack(item);
		} else if(AudioBook.CLASS.getValue().equals(className)) {
			return new AudioBook(item);
		} else if(AudioBroadcast.CLASS.getValue().equals(className)) {
			return new AudioBroadcast(item);
		} else if(VideoItem.CLASS.getValue().equals(className)) {
			return new VideoItem(item);
		} else if(Movie.CLASS.getValue().equals(className)) {
			return new Movie(item);
		} else if(VideoBroadcast.CLASS.getValue().equals(className)) {
			return new VideoBroadcast(item);
		} else if(MusicVideoClip.CLASS.getValue().equals(className)) {
			return new MusicVideoClip(item);
		} else if(ImageItem.CLASS.getValue().equals(className)) {
			return new ImageItem(item);
		} else if(Photo.CLASS.getValue().equals(className)) {
			return new Photo(item);
		} else if(PlaylistItem.CLASS.getValue().equals(className)) {
			return new PlaylistItem(item);
		} else if(TextItem.CLASS.getValue().equals(className)) {
			return new TextItem(item);
		} 
		else {
			return item;
		}
		
	}

	
	/**
	 * Converts every tracked object in combined-list order; anything that is neither Item nor
	 * Container is dropped from all three lists.
	 */
	public void replaceGenericContainerAndItems() 
	{
		List items = new ArrayList();
		List containers = new ArrayList();
		List allObj = new ArrayList();

		List list = getAllObjects();
		for(DIDLObject object : (List<DIDLObject>) list) {
			if(object instanceof Item) {
				Item newItem = toSpecificItem((Item) object);
				items.add(newItem);
				allObj.add(newItem);
			} else if(object instanceof Container) {
				Container newContainer = toSpecificContainer ((Container) object);
				containers.add(newContainer);
				allObj.add(newContainer);
			}
		}
		
		// Calls the parent setters directly, because the overridden ones would rebuild the
		// combined list as containers-then-items from a half-updated state. The mixed order
		// collected in allObj is kept instead.
		super.setItems(items);
		super.setContainers(containers);
		
		allObjects = allObj;

	}
	
	/**
	 * Converts each element into a new list and leaves the argument list as is. Every element must
	 * be a Container, or the cast throws ClassCastException during iteration.
	 */
	@Override
	public List replaceGenericContainers(List list) 
	{
		List newList = new ArrayList();
		
		for (Container obj : (List<Container>) list) {
			newList.add(toSpecificContainer(obj));
		}
		
		return newList;
	}

	/**
	 * Item counterpart of replaceGenericContainers; toSpecificContainer uses it for a container's
	 * children.
	 */
	@Override
	public List replaceGenericItems(List list) {
		List newList = new ArrayList();
		for (Item obj : (List<Item>) list) {
			newList.add(toSpecificItem(obj));
		}
		
		return newList;
	}

	/**
	 * Rebuilds the combined list from the new containers followed by the current items, losing any
	 * interleaving from the add methods.
	 */
	@Override
	public void setContainers(List list) {
		super.setContainers(list);
		List objList = new ArrayList();
		objList.addAll(list);
		objList.addAll(getItems());
		allObjects = objList;

	}

	/**
	 * Mirror of setContainers: current containers first, then the new items.
	 */
	@Override
	public void setItems(List list) {
		super.setItems(list);
		List objList = new ArrayList();
		objList.addAll(getContainers());
		objList.addAll(list);
		allObjects = objList;
	}
	
	

		
}
