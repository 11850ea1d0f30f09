/*
 * Turns a configuration XML string into a SyncConfiguration of service settings, queries and hint
 * sources, checks it against version, endpoint and hint rules, and reports the outcome through a
 * ConfigCallback. parse builds a namespace-aware SAX reader and feeds the string to a fresh
 * ConfigHandler. The handler gathers each element's text, copies it into the Query or HintSource
 * object under construction, and runs the validation when the Configuration element closes. The
 * callback therefore fires from inside the reader's parse call. parse itself calls it only for
 * null input, a missing Configuration element or a reader failure. The callback field is shared by
 * parse and the handler, and each parse call overwrites it.
 */
package com.seltetec.vobilesyncapi.utilities.config;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQuery.LiveMode;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * VobileSync Configuration Parser with validation.
 * 
 */
public final class ConfigParser {
	
	/**
	 * The sentinel that fatalError throws; the SAXException catch in parse compares messages
	 * against it and issues no callback for a match.
	 */
	private static String abortMessage = "ABORT_PARSING";
	
	/**
	 * A callback interface for the parser to pass the result.
	 * 
	 */
	public interface ConfigCallback {
		/**
		 * A callback delegate
		 * 
		 * @param config 
		 * 		The parsed configuration object
		 * 
		 * @param error
		 * 		non-null if the configuration could not be read, parsed or validated
		 */
		public void onConfigParsed(SyncConfiguration config, VobileSyncError error);
	}
	
	/**
	 * Set by parse before parsing starts; the handler reaches it through its parser reference when
	 * the Configuration element ends.
	 */
	ConfigCallback callback;
	
	/**
	 * Initiate parsing procedure
	 * <br>
	 * In this method, a configuration object will be created along with queries and hints if any.<br>
	 * Once the configuration element is parsed, the configuration will be validated. Below are the validation rules.<br>
	 * 
	 * 1) Major version must be 2 and minor version must be 1.<br>
	 * 2) There must be at least a query.<br>
	 * 3) Host must be set and ports must be positive.<br>
	 * 4) If there is a query using hints, there must be a hint source with a "source" for that query.<br>
	 * 5) If none of the queries are using hints, there should not be any hint sources.<br>
	 * 6) There should be a maximum of 2 hint sources for the same type.<br>
	 * 7) If there are two hints for a type, their liveModes should be different and only Live and NonLive are valid.<br>
	 * 8) If there is a single hint for a type, its livemode must be defined, its query must not be in Both mode and both livemodes must match.<br>
	 * 9) If there is an audiovisual query, video and audio-hint queries must be present.<br>
	 * 
	 * <br>
	 * <b>Parameters</b><br>
	 * <br>
	 * <b>xml</b><br>
	 * <br>
	 * The raw xml to be parsed.<br><br>
	 * 
	 * <b>callback</b><br>
	 * <br>
	 *	Completion handler to recieve the result.<br><br>
	*/
	public void parse(String xml, ConfigCallback callback) {
		
        // Null input is reported with the same not-found code used for reader setup and I/O
        // failures, and the stored callback is left untouched.
        if (xml == null) {
            callback.onConfigParsed(null, new VobileSyncError(VobileSyncErrorCode.VobileSyncConfURLNotFound, "Configuration file cannot be found."));
            return;
        }

        // Must be stored before xmlReader.parse, because the handler's endElement invokes
        // parser.callback during parsing.
        this.callback = callback;
        
		// parse
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    // With namespace awareness the reader passes local names to startElement and endElement,
	    // which are the names the handler compares against its tag fields.
	    factory.setNamespaceAware(true);
	    try {
		    SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// external entities resolve to empty content
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// A new handler per call, so its configuration, version strings and current Query and
			// HintSource objects start out null for every document.
			ConfigHandler handler = new ConfigHandler();
	        xmlReader.setContentHandler(handler);
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(xml));
			// The callback fires from the Configuration end tag; a well-formed document without
			// that element gets a parsing error here.
			xmlReader.parse(inputSource); // result goes into the callback
			// The handler creates the configuration only on a Configuration start tag, so null
			// here means that element never appeared and no callback has fired yet.
			if (handler.configuration == null) {
				callback.onConfigParsed(null, new VobileSyncError(VobileSyncErrorCode.VobileSyncConfFileParsingError, "Configuration element not found."));
			}
			
	    } catch (ParserConfigurationException e) {
	    	// Factory setup failures are reported as VobileSyncConfURLNotFound, the same code used
	    	// for null input.
	    	e.printStackTrace();
            callback.onConfigParsed(null, new VobileSyncError(VobileSyncErrorCode.VobileSyncConfURLNotFound, "Configuration file cannot be found."));
        } catch (IOException e) {
        	// Reading from the StringReader is the only I/O here, and any failure is reported with
        	// the not-found code.
        	e.printStackTrace();
            callback.onConfigParsed(null, new VobileSyncError(VobileSyncErrorCode.VobileSyncConfURLNotFound, "Configuration file cannot be found."));
        } catch (SAXException e) {
       		e.printStackTrace();
       		
       		// A SAXException carrying exactly abortMessage gets no callback; any other SAX failure
       		// becomes a parsing error with the exception's localized message.
       		if ((e.getMessage()).equals(abortMessage) == false) {
				VobileSyncError error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfFileParsingError, e.getLocalizedMessage());
	            callback.onConfigParsed(null, error);
       		}
        }
	}
	
	/**
	 * A SAX content handler that fills one SyncConfiguration as element events arrive.
	 * startElement only creates the Configuration, Query and HintSource objects. endElement trims
	 * the gathered text and assigns it to whichever of those objects is open, then clears the
	 * text. The end of Configuration runs the validation and fires the callback once.
	 */
	final class ConfigHandler extends DefaultHandler {
		
		// xml-tags
		private String configurationTag ="Configuration";
		/**
		 * Tags are compared case-sensitively against local names in endElement; an element with
		 * any other name changes nothing.
		 */
		private String majorVersionTag = "MajorVersion";
		private String minorVersionTag = "MinorVersion";
		private String serviceHostTag = "ServiceHost";	
		private String servicePortTag = "ServicePort";
		private String serviceSslPortTag = "ServiceSSLPort";	
		private String allowLogsTag = "AllowLogs";
		
		private String queryTag = "Query";
		private String typeTag = "Type";
		/**
		 * Values of a Type element; only these exact lowercase strings change a query type.
		 */
		private String imageValue = "image";
		private String videoValue = "video";
		private String audioValue = "audio";
		private String audiovisualValue = "audiovisual";
		private String liveModeTag = "LiveMode";
		private String cameraIdTag = "CameraID";
		private String durationTag = "Duration";
		private String useHintsTag = "UseHints";
		private String allowSyncTag = "AllowSync";
		private String syncAdjustTag = "SyncAdjust";
		/**
		 * Only the exact text "true" sets UseHints or AllowSync, and only the exact text "false"
		 * clears AllowLogs; other spellings keep the defaults.
		 */
		private String trueValue = "true";
		private String falseValue = "false";
		
		/**
		 * Children of a HintSource element; each applies only while currentHintSource is non-null.
		 */
		private String hintSourceTag = "HintSource";
		private String sourceTag = "Source";
		private String sourceAuthNameTag = "SourceAuthName";
		private String sourceAuthPassTag = "SourceAuthPass";
		private String absThreshTag = "abs_thresh";
		private String incThreshTag = "inc_thresh";
		private String relThreshTag = "rel_thresh";
		private String weaThreshTag = "wea_thresh";
		private String minSampleTag = "min_sample";
		private String maxSampleTag = "max_sample";
		private String dataEncryptedTag = "data_encripted";
		private String liveDnaAddTableTag = "live_dna_add_table";
		private String liveDnaDestroyTableTag = "live_dna_destroy_table";
		
		// parser state
		private ConfigParser parser; // for the callback
		/**
		 * Created at the first Configuration start tag and reused if that tag appears again; host,
		 * port, logging, query and hint data are dropped while it is null.
		 */
		private SyncConfiguration configuration;
		/**
		 * Holds the text received since the previous end tag, trimmed when the next end tag
		 * arrives; endElement clears it after
		 * every element, child or parent.
		 */
		private StringBuffer textBuffer;
		/**
		 * Kept as the raw trimmed text and compared as strings, so "2.0" or "02" fail the
		 * major-version check; an absent element leaves null, which also fails.
		 */
		private String majorVersion, minorVersion;
		
		/**
		 * Non-null between a Query start tag and its end tag. While both are open, a LiveMode
		 * element is applied to this object and to currentHintSource.
		 */
		private QueryConfiguration currentQuery; 
		private HintSourceConfig currentHintSource;
		
		/**
		 * The handler is an inner class, so the enclosing ConfigParser is captured here to reach
		 * its callback.
		 */
		ConfigHandler() {
			super();
			parser = ConfigParser.this;
		}
		
        /* 
         * implementation of SAX events
         */
        
        @Override
		public void startElement(String uri, String elementName, String qName, Attributes attributes) {
        	
            // Each object is created only when none is open, so a repeated nested start tag reuses
            // the current object instead of discarding it.
            if (elementName.equals(configurationTag)) {
            	if (configuration == null) {
            		configuration = SyncConfiguration.createDefault();
            	}
            }
            else if (elementName.equals(queryTag)) {
            	if (currentQuery == null) {
            		currentQuery = QueryConfiguration.createDefault();
            	}
            }
            else if (elementName.equals(hintSourceTag)) {
            	if (currentHintSource == null) {
            		currentHintSource = HintSourceConfig.createDefault();
            	}
            }
        }
			
        /**
         * SAX may split one element's text across several calls, so the text is appended rather
         * than assigned.
         */
        @Override
        public void characters(char[] buffer, int start, int length) {
            if (textBuffer == null) 
                textBuffer = new StringBuffer();
            // Chunks are appended as received; endElement trims the whole text once.
            textBuffer.append(new String(buffer, start, length));
        }

        /**
         * Every element is handled when it closes, so the values of all children are known by the
         * time the parent's end tag arrives.
         */
        @Override
        public void endElement(final String uri, final String elementName, final String qName) throws SAXException {
        	
        	final ConfigHandler self = ConfigHandler.this;
        	
        	// The collected text is trimmed as a whole, and an element without text reads as empty.
        	self.textBuffer = new StringBuffer(self.textBuffer == null ? "" : self.textBuffer.toString().trim());
        	
            // The checks run in a fixed order: major version, minor version, at least one query,
            // host, ports, then hint rules; the first failure decides the single error reported.
            if (elementName.equals(self.configurationTag)) {
            	
            	VobileSyncError error = null;
            	
            	if (this.configuration != null)
            	{
            		// Exact string comparison against the trimmed element text.
            		if (majorVersion != null && majorVersion.equals("2")) {
            		if (minorVersion != null && minorVersion.equals("1")) {
           
            			if (this.configuration != null && configuration.queries.size() != 0) {
           					             			
            				if (configuration.host != null && configuration.host.length() != 0) {
            					
            					// Ports default to 80 and 443, and unparseable port text keeps
            					// those defaults, so only an explicit zero or negative value fails
            					// here.
            					if (configuration.port > 0 && configuration.sslPort > 0) {
            						
            						// check if any hints for any queries
            						boolean hintsUsed = false;
            						
            						// Hints are looked up under the query's final type; an audio
            						// query with hints was rekeyed to AudioUsingHints, and an
            						// audio HintSource is stored under that same type.
            						for (QueryConfiguration query : configuration.queries.values()) {
            							if (query.useHints == true) {
            								
            								ArrayList<HintSourceConfig> hints = configuration.getHintSources(query.type);
            								
            								// This break leaves the query loop at once, skipping
            								// every later query.
            								if (hints == null || hints.size() == 0) {
                                                error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfHintSourceNotAvailable, "Hint source not available.");
            									break;
            								}
            									
            								// A break here only exits the inner loop over hints;
            								// the check that follows carries the error out of the
            								// query loop.
            								for (HintSourceConfig hint : hints) {
            									if (hint == null || hint.source == null || hint.source.length() == 0) {
            					                    error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfHintSourceNotAvailable, "Hint source not available.");
            					                    break;
        					                    }
            								}
            								
            								if (error != null) {
            									break;
            								}

            								// Set only after every hint for this query has a
            								// non-empty source.
            								hintsUsed = true;
            							}
            						}
   						
	            					// Example: no query has UseHints true, but one audio
	            					// HintSource was stored, so configuration.hints has one entry
	            					// and this error is raised.
	            					if (error == null && hintsUsed == false && configuration.hints.size() > 0) {
	            		                error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfInvalidHintSource, "Hint sources should'nt be available if none of the queries are using hints.");
	            					}
	            					else if (error == null) {
	            						
	               						// check if hint pairs exists for live-nonlive or not
	            						for (ArrayList<HintSourceConfig> sources : configuration.hints.values()) {
	            							
	            							// Each list holds every stored HintSource of one type,
	            							// in document order, duplicates included.
	            							if (sources.size() > 2) {
	            			                    error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfInvalidHintSource, "There shouldn't be more than 2 hint sources for the same type.");
	            								break;
	            							}
	            								
	            							if (sources.size() == 2) {
	            								LiveMode mode1 = sources.get(0).liveMode;
	            								LiveMode mode2 = sources.get(1).liveMode;
	            								
	            								// Equal modes include two Undefined ones; for
	            								// example, Live and Live fail here.
	            								if (mode1 == mode2) {
	            				                    error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfInvalidHintSource, "There shouldn't be the same livemode value for both hint sources of the same type.");
	            									break;
	            								}
	            								else if (mode1 != LiveMode.Live && mode1 != LiveMode.NonLive) {
	            				                    error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfInvalidHintSource, "Only Live and NonLive modes are supported.");
	            									break;
	            								}
	                                            else if (mode2 != LiveMode.Live && mode2 != LiveMode.NonLive) {
	                                                error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfInvalidHintSource, "Only Live and NonLive modes are supported.");
	                                                break;
	                                            }
	            							}
	            							else if  (sources.size() == 1) {
	            								// A lone hint must name Live or NonLive and must
	            								// match its query's mode; a query in Both mode needs
	            								// the pair handled above.
	            								HintSourceConfig hint = sources.get(0);
	            								if (hint.liveMode == LiveMode.Undefined) {
	            				                    error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfInvalidHintSource, "Hint source livemode is not defined.");
	            									break;
	            								}
	            								else {
	            									// Stored hints always carry a query type accepted by
	            									// isUsingHintType, which for audio sources is
	            									// AudioUsingHints.
	            									QueryConfiguration sourceQuery = configuration.getQuery(hint.queryType);
	            									
	            									if (sourceQuery.liveMode == LiveMode.Both) {
	            					                    error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfInvalidHintSource, "Hint source missing for Both mode.");
	            										break;
	            									}
                                                    else if (sourceQuery.liveMode != hint.getLiveMode()) {
                                                        // Example: the query is Live and its single hint is
                                                        // NonLive, so they are incompatible.
                                                        error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfInvalidHintSource, "Hint source livemode is not compatible with query livemode.");
                                                        break;
                                                    }
	            								}
	            								
	            							}
	            						
	            						}
	            						
	            						// Runs only after every hint rule has passed; an
	            						// audiovisual query needs both a video query and an audio
	            						// query that uses hints.
	            						if (error == null) {
		            						// if audiovisual query present, check video and audio-hint queries exist
		            						if (configuration.getQuery(VobileSyncQueryType.VobileSyncQueryTypeVideoAndAudio) != null) {
		            							
		            							QueryConfiguration videoQuery = configuration.getQuery(VobileSyncQueryType.VobileSyncQueryTypeVideo);
		            							QueryConfiguration audioHintQuery = configuration.getQuery(VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints);
		            							
		            							if (videoQuery == null || audioHintQuery == null) {
		            			                    error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfNoQuery, "Audiovisual query type is specified, but either video or audiohint or both queries are not available in the configuration.");
		            							}
		            						}
	            						}
            						}
            					}
            					else {
                                    error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfHostOrPortError, "Ports invalid.");
            					}
            				}
            				else {
                                error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfHostOrPortError, "Host invalid.");
            				}
            			}
            			else {
            	            error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfNoQuery, "No queries are specified in this configuration.");
            			}
            		}
            		else {
        	            error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfVersionError, "Minor version not match.");
            		}
            		}
            		else {
        	            error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfVersionError, "Major version not match.");
            		}
            	
            		// This branch issues the only callback for a document that contains a
            		// Configuration element; a success passes the handler's own configuration
            		// object.
            		if (error == null) {
            			parser.callback.onConfigParsed(configuration, null);
            		}
            		else {
            			this.parser.callback.onConfigParsed(null, error);
            		}
            	}
            }
            else if (elementName.equals(self.majorVersionTag)) {
                // Stored even outside a Configuration element; only the final value read counts at
                // validation.
                this.majorVersion = self.textBuffer.toString();
            }
            else if (elementName.equals(self.minorVersionTag)) {
                this.minorVersion = self.textBuffer.toString();
            }
            else if (elementName.equals(self.serviceHostTag)) {
            	// A ServiceHost seen before any Configuration start tag is discarded.
            	if (configuration != null) {
            		this.configuration.host = self.textBuffer.toString();
            	}
            }
            else if (elementName.equals(self.servicePortTag)) {
            	if (configuration != null) {
            		try {
            			// Non-numeric text such as "abc" throws, which is caught silently, leaving
            			// the earlier value (80 by default).
            			this.configuration.port = Integer.valueOf(self.textBuffer.toString());
            		}
            		catch (Exception e) { }
            	}
            }
            else if (elementName.equals(self.serviceSslPortTag)) {
                if (configuration != null) {
                	try {
                		this.configuration.sslPort = Integer.valueOf(self.textBuffer.toString());
                	}
                	catch (Exception e) { }
                }
            }
            else if (elementName.equals(self.allowLogsTag)) {
                 String temp = self.textBuffer.toString();
                // Example: "False" or "0" leave allowLogs at its default true.
                if (configuration != null && temp.equals(self.falseValue)) {
                    configuration.allowLogs = false;
                }
            }
            else if (elementName.equals(self.queryTag)) {
            		
            	// UseHints and Type are both known by now because child elements end before their
            	// parent, so their order inside Query does not matter.
            	if (this.configuration != null && this.currentQuery != null) {
            			
            		// audio queries using hints get their own type
            		if (this.currentQuery.useHints == true && this.currentQuery.type == VobileSyncQueryType.VobileSyncQueryTypeAudio) {
            			// Audio queries that use hints are stored under a separate key, so both an
            			// audio query and an audio-with-hints query can coexist.
            			this.currentQuery.type = VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints;
            		}
            			
                	// A query whose type was never set or not accepted is dropped; a second query
                	// of the same type replaces the first in the map.
                	if (VobileSyncQuery.isValidType(this.currentQuery.type)) {
            			this.configuration.queries.put(this.currentQuery.type, this.currentQuery);
            		}
            		
                	// Cleared whether or not the query was stored, so the next Query start tag
                	// creates a fresh object.
                	this.currentQuery = null;
            	}
            }
            else if (elementName.equals(self.typeTag)) {
            	// Unrecognized text leaves the query type unchanged.
            	if (this.currentQuery != null) {
            		if (self.textBuffer.toString().equals(self.imageValue)) {
            			this.currentQuery.type = VobileSyncQueryType.VobileSyncQueryTypeImage;
            		}
                	else if (self.textBuffer.toString().equals(self.videoValue)) {
            			this.currentQuery.type = VobileSyncQueryType.VobileSyncQueryTypeVideo;
            		}
                	else if (self.textBuffer.toString().equals(self.audioValue)) {
            			this.currentQuery.type = VobileSyncQueryType.VobileSyncQueryTypeAudio;
            		}
                	else if (self.textBuffer.toString().equals(self.audiovisualValue)) {
            			this.currentQuery.type = VobileSyncQueryType.VobileSyncQueryTypeVideoAndAudio;
            		}
            	}
            	
            	// Inside a HintSource only "audio" sets the type; any other value leaves queryType
            	// unchanged.
            	if (this.currentHintSource != null) {
            		if (self.textBuffer.toString().equals(self.audioValue)) {
            			this.currentHintSource.queryType = VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints;
            		}
            	}
            }
            else if (elementName.equals(self.liveModeTag)) {
            	// Matching is case-insensitive, so "LIVE" and "NonLive" are accepted; any other
            	// text leaves the modes unchanged.
            	String temp = self.textBuffer.toString().toLowerCase();
            	String regex = String.format("^(%s|%s|%s)$", "both", "live", "nonlive");
            	if (temp.matches(regex)) {
            		
            		// Reached only for the three matched words; "both" keeps this initial value.
            		LiveMode mode = LiveMode.Both;
            		
            		if (temp.equals("live")) {
            			mode = LiveMode.Live;
            		}
            		else if (temp.equals("nonlive")) {
            			mode = LiveMode.NonLive;
            		}
                	
            		if (this.currentQuery != null) {
            			this.currentQuery.liveMode = mode;
            		}
            		
            		if (this.currentHintSource != null) {
            			this.currentHintSource.liveMode = mode;
            		}
            	}
            }
            else if (elementName.equals(self.cameraIdTag)) {
            	if (this.currentQuery != null) {
            		try {
            			// Unparseable text is ignored, leaving cameraId at its earlier value.
            			this.currentQuery.cameraId = Integer.valueOf(self.textBuffer.toString());
            		}
            		catch (Exception e) { }
            	}
            }
            else if (elementName.equals((self.durationTag))) {
            	if (this.currentQuery != null) {
            		try {
            			this.currentQuery.duration = Integer.valueOf(self.textBuffer.toString());
            		}
            		catch (Exception e) {
            			// Unlike the other numeric fields, unparseable text resets duration to 0
            			// instead of keeping the earlier value.
            			this.currentQuery.duration = 0;
            		}
            	}
            }
            else if (elementName.equals(self.hintSourceTag)) {
            	
            	if (this.configuration != null && this.currentHintSource != null) {
            		
            		// Only types accepted by isUsingHintType are kept; others are dropped and so
            		// never count in validation.
            		if (VobileSyncQuery.isUsingHintType(this.currentHintSource.queryType)) {
            			
            			SyncConfiguration config = this.configuration;
            			HintSourceConfig hint = this.currentHintSource;
            			VobileSyncQueryType type = hint.queryType;
            			
            			ArrayList<HintSourceConfig> hints = config.getHintSources(type);
            			// The list for a type is created on first use and then shared through the
            			// map.
            			if (hints == null) {
            				hints = new ArrayList<HintSourceConfig>();
            				config.hints.put(type, hints);
            			}
            			
            			// Sources are appended in document order, so positions 0 and 1 in the pair
            			// check follow that order.
            			hints.add(hint);
            		}
        		
            		// Cleared even when the hint was not stored, so later Source or threshold
            		// elements outside a HintSource are ignored.
            		this.currentHintSource = null;
            	}
            }
            else if (elementName.equals(self.sourceTag)) {
            	if (this.currentHintSource != null) {
            		// The text is stored as trimmed; an empty element leaves an empty source,
            		// which fails the hint check during validation.
            		this.currentHintSource.source = self.textBuffer.toString();
            	}
            }
            else if (elementName.equals(self.sourceAuthNameTag)) {
            	if (this.currentHintSource != null) {
            		this.currentHintSource.sourceAuthName = self.textBuffer.toString();
            	}
            }
            else if (elementName.equals(self.sourceAuthPassTag)) {
            	if (this.currentHintSource != null) {
            		this.currentHintSource.sourceAuthPass = self.textBuffer.toString();
            	}
            }
            else if (elementName.equals(self.absThreshTag)) {
            	if (this.currentHintSource != null) {
            		try {
            			// Unparseable text is ignored, keeping the earlier value (7 by default);
            			// the other threshold and sample fields below behave the same way.
            			this.currentHintSource.absThreshold = Integer.valueOf(self.textBuffer.toString());
            		}
            		catch (Exception e) { }
            	}
            }
            else if (elementName.equals(self.incThreshTag)) {
               	if (this.currentHintSource != null) {
               		try {
               			this.currentHintSource.incThreshold = Integer.valueOf(self.textBuffer.toString());
               		}
            		catch (Exception e) { }
            	}
            }
            else if (elementName.equals(self.relThreshTag)) {
               	if (this.currentHintSource != null) {
               		try {
               			this.currentHintSource.relThreshold = Integer.valueOf(self.textBuffer.toString());
               		}
            		catch (Exception e) { }
            	}
            }
            else if (elementName.equals(self.weaThreshTag)) {
               	if (this.currentHintSource != null) {
               		try {
               			this.currentHintSource.weaThreshold = Integer.valueOf(self.textBuffer.toString());
               		}
            		catch (Exception e) { }
            	}
            }
            else if (elementName.equals(self.minSampleTag)) {
            	if (this.currentHintSource != null) {
            		try {
            			this.currentHintSource.minSample = Integer.valueOf(self.textBuffer.toString());
            		}
            		catch (Exception e) { }
            	}
            }
            else if (elementName.equals(self.maxSampleTag)) {
            	if (this.currentHintSource != null) {
            		try {
            			this.currentHintSource.maxSample = Integer.valueOf(self.textBuffer.toString());
            		}
            		catch (Exception e) { }
            	}
            }
            else if (elementName.equals(self.dataEncryptedTag)) {
            	if (this.currentHintSource != null) {
            		// Only the exact text "1" sets the flag; any other value leaves it as it was
            		// (false by default).
            		if (self.textBuffer.toString().equals("1")) {
            			this.currentHintSource.dataEncrypted = true;
            		}
            	}
            }
            else if (elementName.equals(self.useHintsTag)) {
                 String temp = self.textBuffer.toString();
                 if (this.currentQuery != null && temp.equals(self.trueValue)) {
                    // Only the exact text "true" sets the flag; the text "false" leaves it
                    // unchanged.
                    this.currentQuery.useHints = true;
                 }
            }
            else if (elementName.equals(self.allowSyncTag)) {
                 String temp = self.textBuffer.toString();
                 if (this.currentQuery != null && temp.equals(self.trueValue)) {
                    // Only the exact text "true" enables the query; any other text keeps its
                    // current value.
                    this.currentQuery.enabled = true;
                 }
            }
            else if (elementName.equals(self.syncAdjustTag)) {
            	if (this.currentQuery != null) {
            		try {
            			// Parsed as a double, so "0.5" is accepted; unparseable text keeps the
            			// earlier threshold.
            			this.currentQuery.threshold = Double.valueOf(self.textBuffer.toString());
            		}
            		catch (Exception e) { }
            	}
            }
            else if (elementName.equals(self.liveDnaAddTableTag)) {
            	if (this.currentHintSource != null) {
            		try {
            			int value = Integer.valueOf(self.textBuffer.toString());
                		if (value > 0) {
            				// Seconds are converted to milliseconds, for example 15 becomes 15000;
            				// zero or negative values keep the default of 10000.
            				this.currentHintSource.liveDnaAddTableTimeout = value * 1000;
            			}
            		}
            		catch (Exception e) { }
            	}
            }
            else if (elementName.equals(self.liveDnaDestroyTableTag)) {
            	if (this.currentHintSource != null) {
            		try {
            			int value = Integer.valueOf(self.textBuffer.toString());
                		if (value > 0) {
            				// Same conversion as the add timeout, for example 20 becomes 20000;
            				// zero or negative values keep the default of 19000.
            				this.currentHintSource.liveDnaDestroyTableTimeout = value * 1000;
            			}
            		}
            		catch (Exception e) { }
            	}
            }
            	
            // Reset after every element, parent or child, so the next element's text starts empty.
            this.textBuffer = null;
        }
        
	    /**
	     * Converts a fatal parse error into a SAXException carrying abortMessage, which the catch
	     * in parse matches and leaves without a callback.
	     */
	    @Override
	    public void fatalError(SAXParseException e) throws SAXException {
	        throw new SAXException(abortMessage);
	    }
    	
	}
}
