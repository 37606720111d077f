/*
 * Flattens a UPnP content item's DIDL metadata into a holder of nullable fields and builds a short
 * audio-format summary from it. fromItem chooses which fields to fill by the DIDL object's type
 * and reads the technical fields from the resource selected for the requested quality.
 * formatFromProtocol maps that resource's audio MIME subtype to an integer code. formatInfo turns
 * the code back into a name and joins it with sample rate, bitrate or bit depth, using
 * formatScaled for SI prefixes.
 */
package com.zalvavex.android.chcontrol.upnp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.util.MimeType;

import app.browse.task.ArtistContainer;
import app.browse.task.Duration;
import evrorex.TorleniaDetailedFeedContainer;
import evrorex.TorleniaFeedContainer;
import evrorex.TorleniaRadioContainer;

/**
 * Every field starts as null, and null means the value is unknown or does not apply to the item's
 * type.
 */
public class ItemMetadata {
	public String resourceUri = null;
	public String albumArtUri = null;
	public String title = null;
	public List<String> genres = null;
	public String album = null;
	public List<String> artists = null;
	public Integer year = null;
	public Duration duration = null;
	public Integer trackNumber = null;
	public Long size = null;
	public Integer format = null;
	public Long bitDepth = null;
	public Long sampleRate = null;
	public Long bitrate = null;
	public Integer channels = null;
	public String description = null;
	public String longDescription = null;

	/**
	 * Joins with no separator, following the same null rules as join.
	 */
	public static String concat(String s1, String s2) {
		return join(s1, s2, (String)null);
	}

	/**
	 * Returns the other operand when one is null, and null when both are: join("FLAC", "44.1kHz",
	 * " / ") gives "FLAC / 44.1kHz", and join(null, "x", sep) gives "x".
	 */
	public static String join(String s1, String s2, String sep) {
		if(s1 == null) {
			return s2;
		} else if(s2 == null) {
			return s1;
		} else {
			return sep == null?s1 + s2:s1 + sep + s2;
		}
	}

	/**
	 * Returns null when md or md.format is null. The codes are the ones formatFromProtocol
	 * produces, and fs is fallback text used only when sampleRate is unknown.
	 */
	public static String formatInfo(ItemMetadata md, String sep, String fs) {
		if(md == null) {
			return null;
		} else {
			String ret = null;
			if(md.format != null) {
				switch(md.format.intValue()) {
					case 1:
						ret = "AIFF";
						break;
					case 2:
						ret = "MP3";
						break;
					case 3:
						ret = "FLAC";
						break;
					case 4:
						ret = "DSD";
						break;
					case 5:
						ret = "WAV";
						break;
					case 6:
						ret = "MIDI";
						break;
					case 7:
						ret = "M4A";
						break;
					case 8:
						ret = "AC3";
						break;
					case 9:
						ret = "LPCM";
						break;
					case 10:
						ret = "OGG";
						break;
					case 11:
						ret = "VORBIS";
						break;
					case 12:
						ret = "AAC";
						break;
					case 13:
						ret = "FLAC/MQA";
				}

				// Appends details by format family. Code 0 (an unrecognised audio subtype) has no
				// name, so it reaches default with ret null and yields only the rate.
				switch(md.format.intValue()) {
					case 1:
					case 3:
					case 5:
					case 7:
					case 13:
						if(md.sampleRate != null) {
							ret = join(ret, formatScaled("%.1f", "Hz", md.sampleRate.longValue()), sep);
						} else if(fs != null) {
							ret = join(ret, fs, sep);
						}

						if(md.bitDepth != null) {
							ret = join(ret, md.bitDepth + " bits", sep);
						}
						break;
					case 2:
					case 12:
						if(md.bitrate != null) {
							// The bitrate field is multiplied by 8, so it is treated as bytes per
							// second: 40000 becomes 320000 and then "320.0kbps".
							ret = join(ret, formatScaled("%.1f", "bps", md.bitrate.longValue() * 8L), sep);
						}

						if(md.sampleRate != null) {
							ret = join(ret, formatScaled("%.1f", "Hz", md.sampleRate.longValue()), sep);
						} else if(fs != null) {
							ret = join(ret, fs, sep);
						}
						break;
					case 4:
						// DSD rate expressed as a multiple of 44.1 kHz
						if(md.sampleRate != null) {
							// Uses integer division and no separator: 2822400 / 44100 = 64, giving
							// "DSD64".
							ret = concat(ret, Long.toString(md.sampleRate.longValue() / 44100L));
						} else if(fs != null) {
							ret = join(ret, fs, sep);
						}
						break;
					default:
						if(md.sampleRate != null) {
							// Uses concat, so no separator is placed between the name and the
							// rate.
							ret = concat(ret, formatScaled("%.1f", "Hz", md.sampleRate.longValue()));
						} else if(fs != null) {
							ret = join(ret, fs, sep);
						}
						break;
				}
			}

			return ret;
		}
	}

	/**
	 * Always returns an instance. A null item or an unmatched DIDL type leaves every field null.
	 * The track case is tested first through getMusicTrack, and the container types follow in a
	 * fixed order.
	 */
	public static ItemMetadata fromItem(UPNPContentItem item, UPNPContentItem.ResourceQuality infotype) {
		ItemMetadata md = new ItemMetadata();
		if(item != null && item.getMusicTrack() != null) {
			MusicTrack track = item.getMusicTrack();
			md.album = track.getAlbum();

			// Puts the creator first and then the artists. The LinkedHashSet removes repeated
			// names and keeps first occurrence: creator "A" with artists [A, B] gives [A, B].
			List artistNames = new ArrayList();
			if(track.getCreator() != null) {
				artistNames.add(track.getCreator());
			}

			PersonWithRole[] artists = track.getArtists();
			if(artists != null && artists.length > 0) {
				for(PersonWithRole artist : artists) {
					artistNames.add(artist.getName());
				}
			}

			if(artistNames.size() > 0) {
				md.artists = new ArrayList(new LinkedHashSet(artistNames));
			}

			String[] genres = track.getGenres();
			if(genres != null && genres.length > 0) {
				md.genres = new ArrayList(new LinkedHashSet(Arrays.asList(genres)));
			}

			md.title = track.getTitle();
			md.albumArtUri = item.getAlbumArtUri(UPNPContentItem.ArtSize.HIGH);
			if(track.getOriginalTrackNumber() != null) {
				md.trackNumber = track.getOriginalTrackNumber();
			}

			// Resource-derived fields are filled only when a resource exists for the requested
			// quality, and the URI then comes from the item rather than from the resource.
			Res res = item.getResourceAt(infotype);
			if(res != null) {
				md.resourceUri = item.getUri();

				String durationString = res.getDuration();
				if(durationString != null) {
					// An unparseable duration leaves the field null instead of failing the whole
					// conversion.
					try {
						md.duration = Duration.parse(durationString);
					} catch (Exception ex) {
						md.duration = null;
					}
				}

				if(res.getNrAudioChannels() != null) {
					md.channels = res.getNrAudioChannels().intValue();
				}

				md.size = res.getSize();
				md.bitDepth = res.getBitsPerSample();
				md.sampleRate = res.getSampleFrequency();
				md.bitrate = res.getBitrate();
				md.format = formatFromProtocol(res.getProtocolInfo());
			}

			String date = track.getDate();
			if(date != null) {
				try {
					// An unparseable date leaves year null.
					md.year = Duration.parse(date).getYear2();
				} catch (Exception ex) {
					md.year = null;
				}
			}

			if(track.getDescription() != null) {
				// Runs of CRLF collapse to one newline, and then the remaining runs of CR do too,
				// so "a\r\n\r\nb" becomes "a\nb" and blank lines are lost.
				md.description = track.getDescription().replaceAll("(\r\n)+", "\n").replaceAll("[\r]+", "\n");
			}

			if(track.getLongDescription() != null) {
				md.longDescription = track.getLongDescription().replaceAll("(\r\n)+", "\n").replaceAll("[\r]+", "\n");
			}
		} else if(item != null && item.getDidlObject() instanceof MusicAlbum) {
			MusicAlbum album = (MusicAlbum)item.getDidlObject();
			md.title = album.getTitle();
			List artistNames = new ArrayList();
			if(album.getCreator() != null) {
				artistNames.add(album.getCreator());
			}

			PersonWithRole[] artists = album.getArtists();
			if(artists != null && artists.length > 0) {
				for(PersonWithRole artist : artists) {
					artistNames.add(artist.getName());
				}
			}

			if(artistNames.size() > 0) {
				md.artists = new ArrayList(new LinkedHashSet(artistNames));
			}

			String[] genres = album.getGenres();
			if(genres != null && genres.length > 0) {
				md.genres = new ArrayList(new LinkedHashSet(Arrays.asList(genres)));
			}

			md.albumArtUri = item.getAlbumArtUri(UPNPContentItem.ArtSize.HIGH);
			if(album.getChildCount() != null) {
				// For albums, trackNumber holds the child count rather than a track position.
				md.trackNumber = album.getChildCount();
			}

			md.resourceUri = item.getUri();
			String date = album.getDate();
			if(date != null) {
				try {
					md.year = Duration.parse(date).getYear2();
				} catch (Exception ex) {
					md.year = null;
				}
			}

			if(album.getDescription() != null) {
				md.description = album.getDescription().replaceAll("(\r\n)+", "\n").replaceAll("[\r]+", "\n");
			}

			if(album.getLongDescription() != null) {
				md.longDescription = album.getLongDescription().replaceAll("(\r\n)+", "\n").replaceAll("[\r]+", "\n");
			}
		} else if(item != null && item.getDidlObject() instanceof ArtistContainer) {
			ArtistContainer artistContainer = (ArtistContainer)item.getDidlObject();
			md.title = artistContainer.getTitle();
			md.albumArtUri = item.getAlbumArtUri(UPNPContentItem.ArtSize.HIGH);
			md.resourceUri = item.getUri();
			if(artistContainer.getDescription() != null) {
				md.description = artistContainer.getDescription().replaceAll("(\r\n)+", "\n").replaceAll("[\r]+", "\n");
			}
		} else if(item != null && item.getDidlObject() instanceof TorleniaRadioContainer) {
			// Radio containers get technical fields from the resource but no duration, year or
			// artists.
			TorleniaRadioContainer radio = (TorleniaRadioContainer)item.getDidlObject();
			md.title = radio.getTitle();
			md.albumArtUri = item.getAlbumArtUri(UPNPContentItem.ArtSize.HIGH);
			Res res = item.getResourceAt(infotype);
			if(res != null) {
				md.resourceUri = item.getUri();
				if(res.getNrAudioChannels() != null) {
					md.channels = res.getNrAudioChannels().intValue();
				}

				md.size = res.getSize();
				md.bitDepth = res.getBitsPerSample();
				md.sampleRate = res.getSampleFrequency();
				md.bitrate = res.getBitrate();
				md.format = formatFromProtocol(res.getProtocolInfo());
			}

			if(radio.getDescription() != null) {
				md.description = radio.getDescription().replaceAll("(\r\n)+", "\n").replaceAll("[\r]+", "\n");
			}
		} else if(item != null && item.getDidlObject() instanceof TorleniaFeedContainer) {
			TorleniaFeedContainer feed = (TorleniaFeedContainer)item.getDidlObject();
			md.title = feed.getTitle();
			md.albumArtUri = item.getAlbumArtUri(UPNPContentItem.ArtSize.HIGH);
			md.resourceUri = item.getUri();
			if(feed.getDescription() != null) {
				md.description = feed.getDescription().replaceAll("(\r\n)+", "\n").replaceAll("[\r]+", "\n");
			}
		} else if(item != null && item.getDidlObject() instanceof TorleniaDetailedFeedContainer) {
			TorleniaDetailedFeedContainer detailedFeed = (TorleniaDetailedFeedContainer)item.getDidlObject();
			md.title = detailedFeed.getTitle();
			md.albumArtUri = item.getAlbumArtUri(UPNPContentItem.ArtSize.HIGH);
			md.resourceUri = item.getUri();
			if(detailedFeed.getDescription() != null) {
				md.description = detailedFeed.getDescription().replaceAll("(\r\n)+", "\n").replaceAll("[\r]+", "\n");
			}
		} else if(item != null && item.getDidlObject() instanceof PlaylistContainer) {
			PlaylistContainer playlist = (PlaylistContainer)item.getDidlObject();
			md.title = playlist.getTitle();
			md.albumArtUri = item.getAlbumArtUri(UPNPContentItem.ArtSize.HIGH);
			md.resourceUri = item.getUri();
			if(playlist.getDescription() != null) {
				md.description = playlist.getDescription().replaceAll("(\r\n)+", "\n").replaceAll("[\r]+", "\n");
			}
		}

		return md;
	}

	public static Integer formatFromProtocol(ProtocolInfo proto) {
		try {
			MimeType mimeType = proto != null?proto.getContentFormatMimeType():null;
			if(mimeType != null && mimeType.getType().equalsIgnoreCase("audio")) {
				String s = mimeType.getSubtype().toLowerCase(Locale.US);
				// The order of the tests matters: "flac_mqa" is tested before "flac". Examples:
				// "x-flac" gives 3, "mpeg" gives 2, "mp4" gives 7, "L16" (lowercased to "l16")
				// gives 9, "dsf" gives 4.
				return Integer.valueOf(s.contains("flac_mqa")?13:(s.contains("flac")?3:(s.contains("wav")?5:(!s.equals("mpeg") && !s.contains("mp3")?(s.contains("midi")?6:(!s.equals("mp4a-latm") && !s.contains("mp4")?(s.contains("ac3")?8:(s.contains("aiff")?1:(!s.contains("dff") && !s.contains("dsf") && !s.contains("dsd")?(s.contains("l16")?9:(s.contains("aac")?12:0)):4))):7)):2))));
			}
		} catch (Exception ex) {
			;
		}

		return null;
	}

	/**
	 * Values below 1000 return "<n> B" and ignore fmt and units. Otherwise the exponent is
	 * floor(log base 1000 of the value) and picks a prefix from "kMGTPE": 44100 gives exponent 1,
	 * 44.1, and "44.1kHz". Long.MAX_VALUE gives exponent 6 and "E", which stays in range.
	 */
	public static String formatScaled(String fmt, String units, long bytes) {
		if(bytes < 1000L) {
			return bytes + " B";
		} else {
			int exp = (int)(Math.log((double)bytes) / Math.log(1000.0D));
			String pre = "kMGTPE".charAt(exp - 1) + "";
			return String.format(Locale.US, fmt + "%s" + units, new Object[]{Double.valueOf((double)bytes / Math.pow(1000.0D, (double)exp)), pre});
		}
	}
}
