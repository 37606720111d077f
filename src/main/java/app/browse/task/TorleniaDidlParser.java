/*
 * Extends the library DIDL parser in both directions for elements in the torlenia namespace. When
 * parsing, every item gets a TorleniaItemHandler that turns the item's torlenia child elements
 * into typed properties as each element ends, and results are collected into a DidlContentList.
 * When generating, the prefix is declared on the root element and each item's torlenia properties
 * are appended after the standard output. The two static helpers round-trip a single MusicTrack
 * and return null on any failure.
 */
package app.browse.task;

import torlenia.TorleniaProperty;
import torlenia.ActionProperty;
import torlenia.TorleniaAttribute;
import torlenia.AlbumArtUriProperty;
import torlenia.AlbumUriProperty;
import torlenia.ArtistDiscographyUriProperty;
import torlenia.CurrentProperty;
import torlenia.HeightProperty;
import torlenia.HiddenUrlProperty;
import torlenia.IdProperty;
import torlenia.NamedLink;
import torlenia.SelectedResProperty;
import torlenia.SortingCriteria;
import torlenia.SortingProperty;
import torlenia.SubClassProperty;
import torlenia.WidthProperty;

import java.io.StringReader;
import java.net.URI;
import java.util.logging.Logger;

import javax.xml.XMLConstants;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.xml.ParserException;
import org.jupnp.xml.SAXParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DIDL parser that reads and writes the additional properties of the torlenia namespace.
 */
public class TorleniaDidlParser extends DIDLParser
{
	public final static Logger LOG = Logger.getLogger(TorleniaDidlParser.class.getName());

	/**
	 * Returns the track only when the XML holds exactly one item and it is a MusicTrack. Zero or
	 * several items, another item type, empty input or a parse error all give null.
	 */
	public static MusicTrack parseMusicTrack(final String xml)
	{
		try {
			final DIDLParser parser = new TorleniaDidlParser();
			DIDLContent content = parser.parse(xml);
			if (content != null && content.getItems().size() == 1 && content.getItems().get(0) instanceof MusicTrack) 
				return (MusicTrack) content.getItems().get(0);
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Wraps the track in a one-item content list before generating; any exception yields null.
	 */
	public static String toDidl(final MusicTrack track) {
		try {
			final DIDLParser parser = new TorleniaDidlParser();
			DidlContentList content = new DidlContentList();
			content.addItem(track);
			return parser.generate(content, true);
		} catch (Exception e) {
			return null;
		}

	}

	public static final String TORLENIA_NAMESPACE = "https://www.torlenia.io/";

	/**
	 * Null or empty input is rejected up front with an unchecked exception rather than a
	 * ParserException.
	 */
	public DidlContentList parse(String xml) throws ParserException
	{
		if (xml == null || xml.length() == 0) {
			throw new RuntimeException("Null or empty XML");
		}

		DIDLContent didl = new DidlContentList();

		// Registers the root handler on this parser so the parse below fills didl; it has to
		// happen before that call.
		createRootHandler(didl, this);

		LOG.fine("Parsing DIDL XML content");
		
		parse(new InputSource(new StringReader(xml)));
		
		// The cast holds because didl was created as a DidlContentList above.
		return (DidlContentList)didl;
	}

	@Override
	public ItemHandler createItemHandler(Item item, SAXParser.Handler handler)
	{
        // Every parsed item goes through this handler, so torlenia elements become item properties.
        TorleniaItemHandler newHandler = new TorleniaItemHandler(item, handler);
        return newHandler;

	}

	@Override
	public void generateItem(Item item, Document descriptor, Element parent)
	{
		super.generateItem(item, descriptor, parent);

		// Relies on the parent call having just appended the item element as the last child of
		// parent.
		Element itemElement = (Element) parent.getLastChild();

		// Writes only properties of the TorleniaProperty type, using the prefix that generateRoot
		// declares.
		appendProperties(descriptor, itemElement, item, "torlenia", TorleniaProperty.class, TORLENIA_NAMESPACE);

	}

	@Override
	public void generateRoot(DIDLContent content, Document descriptor, boolean serializeDlnaProperties)
	{
		super.generateRoot(content, descriptor, serializeDlnaProperties);

		// The root element is the first child of the document; declaring the torlenia prefix there
		// lets the item properties resolve.
		Element rootElement = (Element) descriptor.getFirstChild();
		rootElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "torlenia", TORLENIA_NAMESPACE);
	}

	public class TorleniaItemHandler extends ItemHandler
	{

		public TorleniaItemHandler(Item instance, SAXParser.Handler parent)
		{
			super(instance, parent);

		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);
			if ("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/".equals(uri)) {

			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{

			// The parent runs first so standard DIDL elements are handled as usual; the torlenia
			// branches below only add properties.
			super.endElement(uri, localName, qName);
			if (TORLENIA_NAMESPACE.equals(uri)) {
				// An action without a url attribute is ignored; otherwise its text becomes the
				// link name.
				if ("action".equals(localName)) {
					String url = getAttributes().getValue("url");
					if (url != null) {
						getInstance().addProperty(new ActionProperty(new NamedLink(getCharacters(), url)));
					}
				} else if ("sorting".equals(localName)) {
					String url = getAttributes().getValue("url");
					SortingProperty sorting = new SortingProperty(
						new SortingCriteria(getCharacters(), url));
					// The sorting property is built even when url is missing, but it is added to
					// the item only when url is present, and current is attached only in that
					// case.
					if (url != null) {
						String current = getAttributes().getValue("current");
						if (current != null) {
							sorting.addAttribute(new CurrentProperty(new TorleniaAttribute(current)));
						}
						getInstance().addProperty(sorting);
					}
				}

				else if ("subClass".equals(localName)) {

					getInstance().addProperty(new SubClassProperty(getCharacters()));
				} else if ("selectedRes".equals(localName)) {
					int resIndex = 0;
					try {
						// Non-numeric text leaves the index at 0 instead of failing the parse.
						resIndex = Integer.valueOf(getCharacters());
					} catch (Exception e) {
						//not a number
					}
					getInstance().addProperty(new SelectedResProperty(resIndex));

				} else if ("albumArtURI".equals(localName)) {
					// URI.create throws IllegalArgumentException on malformed text, which is not
					// caught in this handler.
					AlbumArtUriProperty property = new AlbumArtUriProperty(URI.create(getCharacters()));
					String width = getAttributes().getValue("width");
					String height = getAttributes().getValue("height");
					// Width and height are attached only as a pair; one without the other adds
					// neither.
					if(width != null && height != null) {
						property.addAttribute(new WidthProperty(new TorleniaAttribute(width)));
						property.addAttribute(new HeightProperty(new TorleniaAttribute(height)));
					}
					getInstance().addProperty(property);
				} else if ("albumURI".equals(localName)) {
					AlbumUriProperty property = new AlbumUriProperty(URI.create(getCharacters()));
					String id = getAttributes().getValue("id");
					// The id is optional; without it the URI property is still added.
					if(id != null) {
						property.addAttribute(new IdProperty(new TorleniaAttribute(id)));
					}
					getInstance().addProperty(property);
				} else if ("artistDiscographyURI".equals(localName)) {
					ArtistDiscographyUriProperty property = new ArtistDiscographyUriProperty(URI.create(getCharacters()));
					String id = getAttributes().getValue("id");
					if(id != null) {
						property.addAttribute(new IdProperty(new TorleniaAttribute(id)));
					}
					getInstance().addProperty(property);
				} else if ("hiddenUrl".equals(localName)) {
					// The raw text is stored as is, without URI parsing.
					getInstance().addProperty(new HiddenUrlProperty(getCharacters()));					
				}
			}

		}

	}

}
