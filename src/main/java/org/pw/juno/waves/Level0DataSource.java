/*
 * Reads a file of Level 0 wave packets into a QDataSet. getDataSet maps the file into a big-endian
 * ByteBuffer and turns the type or mode, cal, units, background and ch parameters into a map of
 * packet ids plus label and display settings, then hands them to readAllPackets. readAllPackets
 * walks the packets in order and decodes each wanted id into a record, by default taking waveforms
 * through doFFT. It applies calibration, attenuation and dB conversion, and feeds each id to its
 * own reducer before joining the results, or builds a packet-id survey instead. getDataSet then
 * adds labels, typical range, scale type, cache tag and an optional slice, while the percentile
 * methods support background subtraction.
 */
package org.pw.juno.waves;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.das2.dataset.NoDataInIntervalException;
import org.das2.datum.CacheTag;
import org.das2.datum.Datum;
import org.das2.datum.DatumRange;
import org.das2.datum.DatumUtil;
import org.das2.datum.TimeParser;
import org.das2.datum.TimeUtil;
import org.das2.datum.Units;
import org.das2.util.monitor.NullProgressMonitor;
import org.das2.util.monitor.ProgressMonitor;
import org.virbo.dataset.DDataSet;
import org.virbo.dataset.DataSetOps;
import org.virbo.dataset.DataSetUtil;
import org.virbo.dataset.JoinDataSet;
import org.virbo.dataset.MutablePropertyDataSet;
import org.virbo.dataset.QDataSet;
import org.virbo.dataset.SemanticOps;
import org.virbo.dataset.TagGenDataSet;
import org.virbo.dataset.WritableDataSet;
import org.virbo.datasource.AbstractDataSource;
import org.virbo.datasource.capability.TimeSeriesBrowse;
import org.virbo.dsops.Ops;
import org.virbo.dsutil.DataSetBuilder;
import org.virbo.dsutil.FFTUtil;

/**
 * Data source reading Level 0 packets, with readAllPackets reading the packets and storing them in reducers.
 */
public class Level0DataSource extends AbstractDataSource {

    private static final Logger logger = Logger.getLogger("pw.juno");
    /**
     * Set whenever the URI contains ".PKT", even if the file name holds no parsable time; when
     * null, readAllPackets does no time filtering and no cache tag is made.
     */
    TimeSeriesBrowseCapability tsbc;
    private static QDataSet windowDs;

    /**
     * Picks a TimeParser template by file kind, cuts the file name out of the URI and offers time
     * series browse only if that name parses to a time range.
     */
    Level0DataSource(URI uri) {
        super( uri );
        if ( uri.toString().contains(".PKT") ) {
            tsbc = new TimeSeriesBrowseCapability(uri.toString());
            String surl= uri.toString();
            TimeParser tp;
            // Length of the path tail the template covers: yyyy_1XX/ddd/ is 9+4 characters and
            // WAV_yyyyddd_SRV_Vnn.PKT is 23, giving 36.
            int n0=36;
            if ( surl.contains("_REC_") ) {
                tp = TimeParser.create("$Y_1XX/$j/WAV_$Y$jT$(H,span=4)$M$S_REC_V$X.PKT");
                // The REC name adds a T and six time digits, so the tail grows by 7 to 43
                // characters.
                n0= 41 + 2; // $Y$jT$(H,span=4)$M$S
            } else {
                tp = TimeParser.create("$Y_1XX/$j/WAV_$Y$j_SRV_V$X.PKT");
            }
            // The filename is the last n0 characters, or all of a shorter URI, before any query string.
            int n= surl.indexOf("?");
            String sfilename;
            if ( n==-1 ) {
                // Math.max keeps a URI shorter than n0 from giving a negative start index, so the
                // whole string is used instead.
                sfilename= surl.substring(Math.max(0,surl.length()-n0));
            } else {
                sfilename= surl.substring(Math.max(0,n-n0),n);
            }
            // time series browse is only offered when the filename carries a parsable time
            try {
                // Only the parse matters; its result is dropped, and a ParseException simply
                // leaves the capability unregistered.
                tp.parse(sfilename).getTimeRange();
                addCapability(TimeSeriesBrowse.class, tsbc);
            } catch ( ParseException ex ) {
                
            }
        }
    }

    @Override
    public QDataSet getDataSet(ProgressMonitor mon) throws Exception {

        // Maps the whole file read-only; the buffer is then scanned in place, with position and
        // limit moved per packet.
        File f = getFile(mon);

        FileInputStream fis = null;
        ByteBuffer bb;

        bb = null;
        try {
            fis = new FileInputStream(f);
            try {
                bb = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fis.available());
            } catch ( IOException ex ) {
                // retry the mapping a few times after a garbage collection
                int moreTries = 5;
                // Retries the mapping up to five times, each after a garbage collection and a 300
                // ms pause; the loop ends as soon as a map call succeeds, and the fifth failure is
                // rethrown to the caller.
                while ( bb==null && moreTries>0 ) {
                    try {
                        System.err.println("that unresolved Windows error...");
                        ex.printStackTrace();
                        Runtime.getRuntime().gc();
                        System.err.println("that unresolved Windows error, trying again after 300 ms");
                        System.err.println("  file="+f);
                        Thread.sleep(300);
                        bb = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fis.available());
                    } catch ( IOException ex2 ) {
                        moreTries--;
                        System.err.println( String.format("this time didn't work moreTries=%d...",moreTries) );
                        if ( moreTries==0 ) {
                            throw ex2;
                        }
                    }
                }
                System.err.println("worked around unresolved Windows error...");
            }
            // Packet fields such as the sync mark and the length word are read as big-endian ints.
            bb.order(ByteOrder.BIG_ENDIAN);
        } finally {
            // Closing the stream does not invalidate a mapping already made from its channel, so
            // bb stays usable below.
            if (fis != null) {
                fis.close();
            }
        }
       
        // Logs the requested resolution, or "intrinsic" when the browse capability asks for full
        // resolution.
        if ( tsbc!=null ) {
            String res;
            res = tsbc.getTimeResolution()==null ? "intrinsic" : String.valueOf( DatumUtil.asOrderOneUnits( tsbc.getTimeResolution() ) ); 
            logger.finer("reading " + f + " at " + res + " "+ tsbc.getTimeRange() );
        }

        // Positions bb at the first packet start; everything after relies on bb sitting on a sync
        // mark.
        boolean foundStart = Level0Util.skipToFirstLevel0Packet(bb);

        if ( !foundStart ) {
            // A zero-length file is reported as no data rather than as a format error.
            if ( f.length()==0 ) {
                throw new NoDataInIntervalException("empty file");
            } else {
                throw new IllegalArgumentException("unable to find beginning of first complete packet: " + f);
            }
        }
        
        // Keys are the packet ids to keep; the values are unused copies of the keys, and only the
        // key set is consulted.
        Map<String, String> channels = new HashMap<String, String>();

        // "type" wins over "mode" when both are given.
        String type = params.get("type");
        if ( type == null ) 
            type = params.get("mode");
        
        // Matches any explicit two-character packet id such as 92 or A2; lowercase names like
        // survey never match, and two-letter names like EW are handled earlier.
        Pattern p = Pattern.compile("[A-Z0-9][A-Z0-9]");
        
        // With cal=raw the axis text stays "(raw)" and readAllPackets skips calibration.
        boolean uncalibrated = "raw".equals(params.get("cal"));
        
        String cal = uncalibrated ? "(raw)" : "(cal 01)";
        DatumRange typicalRange = null;        
        String scaleType = null;
        String label = null;
        
        // Identify BST and REC files by name.
        if ( type == null ) {
            // With no type given, BST and REC burst files default to the EW waveform set and all
            // other files to the E spectra set.
            if (f.getName().matches("WAV_\\d{7}T\\d{6}_BST_V\\d{2}.PKT")) {
                type = "EW";
            } else if (f.getName().matches("WAV_\\d{7}T\\d{6}_REC_V\\d{2}.PKT")) {
                type = "EW";
            } else {
                type = "E";
            }
        }

        // Default typical range for calibrated spectra; the branches below narrow or replace it.
        typicalRange= new DatumRange(1e-6,10,Units.dimensionless);
        
        if (type.equals("E")) {
            channels.put("92", "92");
            channels.put("93", "93");
            channels.put("5B", "5B");
            channels.put("5F", "5F");
            channels.put("46", "46");
            channels.put("47", "47");
            channels.put("F4", "F4");
            channels.put("F5", "F5");
            channels.put("3B", "3B");
            label = "E";
            if ( !uncalibrated ) cal = "(V!Brms!n) (cal v01)";
        } else if ( type.equals("Elo") ) {
            channels.put("92", "92");
            channels.put("93", "93"); 
            channels.put("F4", "F4");
            channels.put("F5", "F5");
            label = "E LFR";
            if ( !uncalibrated ) cal = "(V!Brms!n) (cal v01)";
        } else if ( type.equals("Ehi") ) {
            channels.put("5B", "5B");
            channels.put("5F", "5F");
            channels.put("46", "46");
            channels.put("47", "47");
            channels.put("3B", "3B");
            label = "E HFR";
            if ( !uncalibrated ) cal = "(V!Brms!n) (cal v01)";
        } else if (type.equals("EW")) {
            channels.put("A2", "A2");
            channels.put("A3", "A3");
            channels.put("A4", "A4");
            channels.put("A5", "A5");
            channels.put("7B", "7B");
            channels.put("7F", "7F");
        } else if (type.equals("BW")) {
            channels.put("A1", "A1");
            channels.put("A0", "A0");
        } else if (type.equals("B")) {
            channels.put("91", "91");
            channels.put("F0", "F0");  
            label = "B";        
            cal = "(raw)";
            typicalRange= new DatumRange(100,1e8,Units.dimensionless);
        } else if (p.matcher(type).matches()) {
            channels.put(type,type);
        } else if ( type.equals("survey") ) {
            channels.put(type,type);
        } else if ( type.equals("survey2") ) {
            channels.put(type,type);
        } else {
            throw new IllegalArgumentException("unrecognized mode/packetId: "+type );
        }
        
        // Decided from the first key the map yields. For EW every id is a waveform, so with fft
        // left at y the range becomes -120..0 dB and with fft=n it becomes the raw sample range
        // 0..64000.
        if ( this.isWaveform( channels.keySet().iterator().next() ) ) {
            if ( getParam("fft","y").equals("y") ) {
                typicalRange= new DatumRange(-120,0,Units.dimensionless);
            } else {
                typicalRange= new DatumRange(0,64000,Units.dimensionless);
            }
            cal= "";
        }            
        
        // Single-id overrides: 91 and F0 are shown as raw counts, F1 and F2 are never calibrated,
        // and survey output gets no typical range.
        if ( type.equals("91") || type.equals("F0") ) {
            typicalRange= new DatumRange(100,1e8,Units.dimensionless);
            cal = "(raw)";
        } else if ( type.equals("F1") || type.equals("F2") ) {
            uncalibrated= true;
            cal = "(raw)";
        } else if ( type.startsWith("survey") ) {
            typicalRange= null;
        }

        // dB output uses a linear axis with a range that depends on whether the id is one of the B
        // spectra.
        if ( "dB".equals(params.get("units")) ) {
            if ( type.equals("91") || type.equals("F0") ) {
                typicalRange= new DatumRange(-80,0,Units.dimensionless);                
            } else {
                typicalRange= new DatumRange(-120,0,Units.dimensionless);
            }           
            scaleType= "linear";
        }
        
        // A background percentile turns the values into dB above a floor, so the V rms unit text
        // is removed from cal and the range becomes 0..30 linear.
        String backParamStr= getParam( "background", "-1" );
        if ( !backParamStr.equals("-1") ) {
            String ll= cal.replaceAll("\\(V!Brms!n\\)","");
            cal= ll + " back="+backParamStr+"%";
            typicalRange= new DatumRange(0,30,Units.dimensionless);
            scaleType= "linear";
        }
        
        // ch defaults to S; any other value keeps only ids that Level0Util.isChSelect accepts,
        // e.g. ch=1 with type E drops every id it rejects.
        String ch = params.get("ch");
        if ( ch==null ) ch= "S";
        if ( !ch.equals("S") ) {
            // Iterates over a copy of the keys because entries are removed from channels inside
            // the loop.
            Set<String> keys= new HashSet( channels.keySet() );
            for ( String pktId: keys ) {
                if ( !Level0Util.isChSelect(pktId) ) {
                    channels.remove(pktId);
                    System.err.println("removing "+pktId + " because explicit channel requested: ch="+ch);
                }
            }
        }

        MutablePropertyDataSet result;
        // Reads every packet from the current position of bb, building either a rank-2 spectrogram
        // for one id or a rank-3 join of several.
        result = readAllPackets( bb, channels, params, tsbc, mon );

        // Drops ch when no selectable id is left, so the label built from params below does not
        // show it.
        if ( !Level0Util.hasChSelect( channels ) ) params.remove("ch");
        
        // A label set during reading, as for survey output, is kept as is.
        String dsLabel= (String)result.property(QDataSet.LABEL);
        if (dsLabel == null) {
            if ( label!=null ) {
                // ch was defaulted to S above, so this path labels e.g. type E as "E (V!Brms!n)
                // (cal v01)!cch=S".
                if ( ch!=null ) {
                    result.putProperty(QDataSet.LABEL, label + " " + cal+"!cch="+ch);
                } else {
                    result.putProperty(QDataSet.LABEL, label + " " + cal );
                }
            } else {
                // Types without a fixed label use Level0Util's name for the mode, or the type
                // string itself, plus any ch and cal text.
                String mode= Level0Util.nameForMode(type);
                result.putProperty(QDataSet.LABEL, (mode!=null ? mode:type) + 
                        (params.get("ch")==null ? "":"!c"+"ch="+params.get("ch") ) +
                        ( (cal.length()>0)? " "+cal:"" ) );
            }
        }

        // An empty result becomes NoDataInIntervalException, with a wording that names the field
        // and mode for the four named types.
        if (result.length() == 0) {
            String s= ""+channels.keySet();
            String msg= "no records found for " + s;
            if ( type.equals("E") ) {
                msg = "No E-field survey records found (" + s + ")";
            } else if ( type.equals("B") ) {
                msg = "No B-field survey records found (" + s + ")";
            } else if ( type.equals("EW") ) {
                msg = "No E-field burst mode records found (" + s + ")";
            } else if ( type.equals("BW") ) {
                msg = "No B-field burst mode records found (" + s + ")";
            }
            throw new NoDataInIntervalException(msg);
        }

        // Typical range sets the axis limits; log scale is chosen only when no scale type was
        // forced and the minimum is above zero, e.g. the default 1e-6..10.
        if ( typicalRange!=null ) {
            result.putProperty(QDataSet.TYPICAL_MIN,typicalRange.min().doubleValue(Units.dimensionless) );
            result.putProperty(QDataSet.TYPICAL_MAX,typicalRange.max().doubleValue(Units.dimensionless) );

            if ( scaleType==null && typicalRange.min().doubleValue(Units.dimensionless) > 0 ) {
                result.putProperty(QDataSet.SCALE_TYPE,"log");
            } else {
                result.putProperty(QDataSet.SCALE_TYPE,scaleType);
            }
        }

        // Waveform data always gets a linear axis, overriding the choice just made.
        if ( this.isWaveform( channels.keySet().iterator().next() ) ) {
            result.putProperty( QDataSet.SCALE_TYPE, "linear");
        }
        
        CacheTag ct= null;
        // The cache tag records the time range and resolution read so cached results can be
        // matched to later requests; it stays null without browse.
        if ( tsbc!=null ) ct= new CacheTag( tsbc.getTimeRange(), tsbc.getTimeResolution() );
            
        // For rank 3 the tag goes on a JOIN_0 dataset with one entry per channel; for rank 2 it is
        // stored on the existing DEPEND_0 time tags, which must therefore be a
        // MutablePropertyDataSet.
        if ( result.rank() == 3 ) {
            DDataSet ds1= DDataSet.createRank1(result.length());
            ds1.putProperty( QDataSet.CACHE_TAG, ct );
            result.putProperty( QDataSet.JOIN_0, ds1 );
            System.err.println(result);
            System.err.println(ct);
        } else {
            ((MutablePropertyDataSet)result.property(QDataSet.DEPEND_0) ).putProperty( QDataSet.CACHE_TAG, ct );
            System.err.println(result);
            System.err.println(ct);                    
        }
                
        String slice = params.get("slice");
        if (slice != null) {
            // A negative slice counts from the end: with 100 records slice=-1 gives index 99.
            int s = Integer.parseInt(slice);
            if (result.rank() == 3) {
                if (s < 0) {
                    // For a rank-3 join the index is applied to the records of the first channel
                    // only, and that slice is returned.
                    s=result.length(0) + s;
                }
                return result.slice(0).slice(s);
            } else {
                if (s < 0) {
                    s= result.length() + s;
                }
                return result.slice(s);
            }
        }
        return result;
    }


    /**
     * True for ids starting with A and for 7B, 7F and 3B; 3B is carried here though its DEPEND_0
     * in readAllPackets is a frequency table.
     */
    public boolean isWaveform( String pktId ) {
        return pktId.charAt(0) == 'A' || pktId.equals("7B") || pktId.equals("7F") || pktId.equals("3B");
    }
    
    public static boolean isWaveformFile( String pktId ) {
        // Substring search in a space-padded list; e.g. 3F and F1 give true here although
        // isWaveform gives false for them, and single characters are rejected by the length test.
        if (pktId.length() > 1 && " 7B 7F 3B 3F 88 89 8C 8D A1 A2 A3 A0 A4 A5 F1 F2 ".indexOf(pktId) > -1 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This reads through the packets in a file, calling reduce for every packet of suitable type.
     * Note that separate reducers are used for each of the pkdIds and they are joined at the end.
     * @param bb the buffer positioned at the first packet
     * @param channels the packet ids to read
     * @param params the URI parameters
     * @param tsbc the time series browse, or null
     * @param mon progress monitor
     * @return the dataset
     */
    public static synchronized MutablePropertyDataSet readAllPackets(ByteBuffer bb, 
            Map<String, String> channels, 
            Map<String, String> params,
            TimeSeriesBrowse tsbc,
            ProgressMonitor mon) {

        // The method is static synchronized, so only one read runs at a time across every
        // instance.
        long t0 = System.currentTimeMillis();

        // Survey reads come from either the type or the mode parameter, like in getDataSet.
        boolean doSurvey = "survey".equals(params.get("type"));
        if ( !doSurvey ) doSurvey= "survey".equals(params.get("mode"));
        
        boolean doSurvey2 = "survey2".equals(params.get("type"));
        if ( !doSurvey2 ) doSurvey2= "survey2".equals(params.get("mode"));

        // Together with cal2 below these are the per-read calibration flags; both live outside the
        // packet loop.
        boolean calibrate = !"raw".equals(params.get("cal"));
        boolean cal2 = "raw".equals(params.get("cal")); // meaning it is already calibrated
        // Threshold masking is on when a floor parameter is present with any value other than no.
        boolean floor = params.get("floor") == null ? false : !"no".equals(params.get("floor"));

        Units u = null;
        try {
            // Packet times are seconds from the epoch named here; this unit is also used for the
            // time tags of every output.
            u = SemanticOps.lookupTimeUnits("seconds since 2000-001T12:00");
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }

        // Survey output keeps one join and one builder under the single key survey; LinkedHashMap
        // keeps reducers in first-seen packet order.
        Map<String, JoinDataSet> surveyDss = new LinkedHashMap<String, JoinDataSet>();

        MutablePropertyDataSet resultDs = null;

        Map<String, TimeSeriesReducer> reducers = new LinkedHashMap();
        Map<String, DataSetBuilder> surveyBuilders = new LinkedHashMap();
        
        double cutoff = TimeUtil.createValid("2020-01-01").doubleValue(u); // packets after this are skipped as bad

        // Progress is reported as the byte position within the mapped file.
        mon.setTaskSize(bb.capacity());
        mon.started();
        while (bb.hasRemaining() && !mon.isCancelled() ) {
            
            double cadenceNS=0;
            
            if ( mon.isCancelled() ) break;

            mon.setTaskProgress(bb.position());
            int position0 = bb.position();

            // Each packet must start with the sync mark; a mismatch stops the whole read with an
            // exception rather than resynchronising.
            if ( bb.getInt(position0)==Level0Util.SYNC_MARK ) {
                // good
            } else {
                throw new IllegalArgumentException("Expected sync mark 0xFA6C2741 at "+position0);
            }
            
            // The length word sits 8 bytes into the packet and counts from the sync mark, so
            // position0 + packetLength is the next packet's start.
            int packetLength = bb.getInt(position0 + 8);

            // A packet running past the end of the file ends the loop by moving to capacity.
            if (position0 + packetLength > bb.capacity()) {
                System.err.println("truncated packet at " + (position0 + packetLength));
                bb.position(bb.capacity());
                continue;
            }

            // The limit confines every decoder below to this packet; it is restored to capacity
            // after each packet and on every skip path.
            bb.limit(position0 + packetLength);
            
            AppDescriptor adesc;
            
            try {
                // A descriptor that cannot be read only skips this packet.
                adesc= Level0Util.getAppDesc(bb);
            } catch ( IllegalArgumentException ex ) {
                // skip packets whose descriptor cannot be read
                bb.position(position0 + packetLength);
                bb.limit(bb.capacity());
                continue;
            }

            String pktId = adesc.pktId;
            double time0 = adesc.time;
            // Ids longer than two characters are cut to their first two, which are the keys used
            // in channels and in the branches below.
            if ( pktId.length()>=2 ) pktId= pktId.substring(0,2);
            
            // Packets stamped after the cutoff time are skipped.
            if ( time0 > cutoff ) {
                bb.position(position0 + packetLength);
                bb.limit(bb.capacity());
                continue;
            }

            // With browse, packets outside the requested range are skipped, so only the asked-for
            // interval reaches the reducers.
            if ( tsbc!=null ) {
                DatumRange tr= tsbc.getTimeRange();
                Datum time= u.createDatum(time0);
                if ( !tr.contains( time ) ) {
                    bb.position(position0 + packetLength);
                    bb.limit(bb.capacity());
                    continue;
                }
            }

            if (doSurvey || doSurvey2) {
                
                // The two-character id is read as hexadecimal, e.g. A2 gives 162.
                int chId= Integer.parseInt( pktId, 16);

                QDataSet surveyDs;

                // survey records hold just the id; survey2 also records the descriptor format.
                if (doSurvey) {
                    surveyDs = DDataSet.createRank1(1);
                    ((DDataSet) surveyDs).putValue(0, chId);
                } else {
                    surveyDs = DDataSet.createRank1(2);
                    ((DDataSet) surveyDs).putValue(0, chId );
                    ((DDataSet) surveyDs).putValue(1, adesc.format );
                }

                // One join holds every survey record regardless of id; its DEPEND_1 labels and the
                // hex format are set on first use.
                JoinDataSet rqds = surveyDss.get("survey");
                if (rqds == null) {
                    rqds = new JoinDataSet(2);
                    if ( doSurvey ) {
                        rqds.putProperty(QDataSet.DEPEND_1, org.virbo.dsops.Ops.labels(new String[] { "PacketID" }));
                        rqds.putProperty(QDataSet.FORMAT, "%2X" );
                    } else {
                        rqds.putProperty(QDataSet.DEPEND_1, org.virbo.dsops.Ops.labels(new String[] { "PacketID", "FORMAT" }));
                    }
                    surveyDss.put("survey", rqds);
                }
                DataSetBuilder builder = surveyBuilders.get("survey");
                if ( builder==null ) {
                    builder= new DataSetBuilder(1,100);
                    builder.putProperty(QDataSet.UNITS, u );
                    surveyBuilders.put("survey", builder);
                }
                rqds.join(surveyDs);
                // Calibrated survey records are tagged with packet time, raw ones with the buffer
                // position after the descriptor read, which becomes a byte axis at the end.
                if ( calibrate ) {
                    builder.putValue( -1, time0 );
                    builder.nextRecord();
                } else {
                    builder.putValue( -1, bb.position() );
                    builder.nextRecord();
                }
            } else if ( channels.containsKey(pktId) ) {
                
                boolean reduce= true;
                MutablePropertyDataSet rds;
                // Each id gets its decoder and DEPEND_0: waveforms get generated sample times and
                // spectra a frequency table.
                if (pktId.equals("A1") ) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "00A1 - LFR B Waveform");
                    // TagGenDataSet gives sample i the time i/50 ms, i.e. 50 kHz sampling; A3 and
                    // A5 use 1/375 ms and 7B and 7F use 1/7000 ms.
                    rds.putProperty( QDataSet.DEPEND_0, new TagGenDataSet( rds.length(), 1/50., 0., Units.milliseconds ) );
                } else if (pktId.equals("A2") ) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "00A2 - LFR E lo Wfrm");
                    rds.putProperty( QDataSet.DEPEND_0, new TagGenDataSet( rds.length(), 1/50., 0., Units.milliseconds ) );
                } else if (pktId.equals("A3") ) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "00A3 - LFR E hi Wfrm");
                    rds.putProperty( QDataSet.DEPEND_0, new TagGenDataSet( rds.length(), 1/375., 0., Units.milliseconds ) );
                } else if (pktId.equals("A0") ) {
                    rds = Level0Types.getDataSet00A45(bb, params, adesc.format, "00A0 - LFR B Noise Waveform" );
                    rds.putProperty( QDataSet.DEPEND_0, new TagGenDataSet( rds.length(), 1/50., 0., Units.milliseconds ) );
                } else if (pktId.equals("A4") ) {
                    rds = Level0Types.getDataSet00A45(bb, params, adesc.format, "00A4 - LFR E lo Noise Wfrm");
                    rds.putProperty( QDataSet.DEPEND_0, new TagGenDataSet( rds.length(), 1/50., 0., Units.milliseconds ) );
                } else if (pktId.equals("A5") ) {
                    rds = Level0Types.getDataSet00A45(bb, params, adesc.format, "00A5 - LFR E hi Noise Wfrm");
                    rds.putProperty( QDataSet.DEPEND_0, new TagGenDataSet( rds.length(), 1/375., 0., Units.milliseconds ) );

                } else if (pktId.equals("91")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "0091 - LFR B spec");
                    rds.putProperty( QDataSet.DEPEND_0, LookupTables.ds_jw_LFR_lo_spec_X );
                } else if (pktId.equals("92")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "0092 - LFR E Lo spec");
                    rds.putProperty( QDataSet.DEPEND_0, LookupTables.ds_jw_LFR_lo_spec_X );
                } else if (pktId.equals("93")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "0093 - LFR E Hi spec");
                    rds.putProperty( QDataSet.DEPEND_0, LookupTables.ds_jw_LFR_hi_spec_X );
                } else if (pktId.equals("5B")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "005B - HFWBR 1 -> FFT eng");
                    rds.putProperty( QDataSet.DEPEND_0, LookupTables.ds_jw_HFR_base_spec_X );
                } else if (pktId.equals("5F")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "005F - HFR 1 -> FFT eng");
                    rds.putProperty( QDataSet.DEPEND_0, LookupTables.ds_jw_HFR_base_spec_X );
                } else if (pktId.equals("3B")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "003B - HFWBR baseband wfrm HFRL");
                    rds.putProperty( QDataSet.DEPEND_0, LookupTables.ds_jw_HFR_base_spec_X );
                } else if (pktId.equals("46")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "0046 - HFWBR Log Amp");
                    rds.putProperty( QDataSet.DEPEND_0, LookupTables.ds_jw_HFR_spec_X );
                } else if (pktId.equals("47")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "0047 - HFR Log Amp");
                    rds.putProperty( QDataSet.DEPEND_0, LookupTables.ds_jw_HFR_spec_X );

                } else if (pktId.equals("F0")) {
                    rds = Level0Types.getDataSetPacketX(bb, params, adesc.format, "00F0 - LFR B Noise Spectrum");
                    rds.putProperty( QDataSet.DEPEND_0, LookupTables.ds_jw_LFR_lo_spec_X );
                    // cadenceNS is the divisor for dB output: 2^12 = 4096 for this id and the F,
                    // 7B and 7F ids below, left 0 for the rest, which then reject units=dB.
                    cadenceNS= Math.pow( 2,12 );
                } else if (pktId.equals("F4")) {
                    rds = Level0Types.getDataSetPacketX(bb, params, adesc.format, "00F4 - LFR Lo E Noise Spectrum");
                    rds.putProperty( QDataSet.DEPEND_0, LookupTables.ds_jw_LFR_lo_spec_X );
                    cadenceNS= Math.pow( 2,12 );
                } else if (pktId.equals("F5")) {
                    rds = Level0Types.getDataSetPacketX(bb, params, adesc.format, "00F5 - LFR Hi E Noise Spectrum");
                    rds.putProperty( QDataSet.DEPEND_0, LookupTables.ds_jw_LFR_hi_spec_X );
                    cadenceNS= Math.pow( 2,12 );
                } else if (pktId.equals("F1")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "00F1 - HFWBR Band Spectrum");
                    // Band tags for F1 and F2 are read from the packet itself rather than from a
                    // fixed table.
                    rds.putProperty( QDataSet.DEPEND_0, Level0Types.getDataSetBandTags(bb, rds.length()) );
                    cadenceNS= Math.pow( 2,12 );
                } else if (pktId.equals("F2")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "00F2 - HFWBR Band Spectrum");
                    rds.putProperty( QDataSet.DEPEND_0, Level0Types.getDataSetBandTags(bb, rds.length()) );
                    cadenceNS= Math.pow( 2,12 );

                } else if (pktId.equals("7B")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "007B - HFWBR I A/D");
                    rds.putProperty( QDataSet.DEPEND_0, new TagGenDataSet( rds.length(), 1/7000., 0., Units.milliseconds ) );

                    cadenceNS= Math.pow( 2,12 );
                } else if (pktId.equals("7F")) {
                    rds = Level0Types.getDataSetFormatX(bb, params, adesc.format, "007F - HFR I A/D");
                    rds.putProperty( QDataSet.DEPEND_0, new TagGenDataSet( rds.length(), 1/7000., 0., Units.milliseconds ) );
                    cadenceNS= Math.pow( 2,12 );

                } else {
                    throw new IllegalArgumentException("Unsupported pktId: " + pktId);
                }
                
                // A record whose values and tags differ in length is dropped, leaving the
                // reducer's record shape intact.
                QDataSet depend0= (QDataSet)rds.property(QDataSet.DEPEND_0);
                if ( rds.length()!=depend0.length() ) { //diagnostic
                    System.err.println(String.format("Level0DataSource got packet with the wrong length at %d, skipping!",position0));
                    bb.position(position0 + packetLength);
                    bb.limit(bb.capacity());
                    continue;                    
                }

                // These flags are not reset per packet, so once F1, F2 or a waveform is seen,
                // calibration stays off for every later packet and for the survey test after the
                // loop.
                if ( pktId.equals("F1") || pktId.equals("F2") ) {
                    calibrate= false;
                    cal2= true;
                  }

                if ( pktId.equals("A1") || pktId.equals("A2") || pktId.equals("A3") || pktId.equals("A0") || pktId.equals("A4") 
                    || pktId.equals("A5") || pktId.equals("7B") || pktId.equals("7F") ) {

                    calibrate= false;
                    cal2= true;

                    // FFT is the default; only fft set to something other than y keeps the raw
                    // waveform samples.
                    boolean doFFT= params.get("fft")==null ? true : params.get("fft").equals("y");
                    if ( doFFT ) {
                        rds= doFFT(rds,params);
                        // When several channels are read together, each faster channel drops its
                        // lowest bins, the fraction being the ratio of the sample rates set above:
                        // 512 bins for A3 start at 50*512/375 = 68, and for 7B at 375*512/7000 =
                        // 27.
                        boolean doTrim= channels.size()>1;
                        if ( doTrim ) {
                            // trim to the correct range.
                            if ( pktId.equals("A3") || pktId.equals("A5") ) {
                                rds= (MutablePropertyDataSet)rds.trim( 50*rds.length()/(375), rds.length() );
                            } else if ( pktId.equals("7B") || pktId.equals("7F") ) {
                                rds= (MutablePropertyDataSet)rds.trim( 375*rds.length()/(7000), rds.length() );
                            }
                        }
                    }
                }
                
                // Calibration applies only when cal2 is still false, which excludes raw requests
                // and any read that has seen a waveform, F1 or F2.
                if ( !cal2 ) {
                    QDataSet cal = null;
                    boolean inv = false;

                    // Picks a calibration table by id; 91, F0, A0, A4, A5, 7B and 7F get none, and
                    // any id not listed throws.
                    if (pktId.equals("46") || pktId.equals("47")) {
                        cal = LookupTables.jw_HFR_spec_cal;
                    } else if (pktId.equals("5B") || pktId.equals("5F") || pktId.equals("3B")) {
                        cal = LookupTables.jw_HFR_base_spec_cal;
                    } else if (pktId.equals("91") || pktId.equals("F0") ) {
                        // no calibration yet
                        cal = null;
                    } else if (pktId.equals("92") || pktId.equals("F4") ) {
                        cal = LookupTables.jw_LFR_lo_spec_cal;
                    } else if (pktId.equals("93") || pktId.equals("F5") ) {
                        cal = LookupTables.jw_LFR_hi_spec_cal;
                    } else if (pktId.equals("A0") || pktId.equals("A4") || pktId.equals("A5") || pktId.equals("7B") || pktId.equals("7F") ) {
                        cal = null;
                    } else {
                        throw new IllegalArgumentException("huh--Robin didn't code for this mode");
                    }

                    QDataSet coefs = null;
                    QDataSet exps = null;
                    QDataSet units = null;
                    QDataSet thresh = null;
                    
                    // Tables are matched by identity with the LookupTables fields. The HFR_spec
                    // table keeps coefficients, exponents, units and thresholds in columns 2 to 5,
                    // the others in columns 3 to 6.
                    if ( cal == LookupTables.jw_HFR_spec_cal ) {
                        coefs = DataSetOps.slice1(cal, 2);
                        exps = DataSetOps.slice1(cal, 3);
                        units = DataSetOps.slice1(cal, 4);
                        thresh = DataSetOps.slice1(cal, 5);
                    } else if ( cal == LookupTables.jw_LFR_hi_spec_cal) {
                        coefs = DataSetOps.slice1(cal, 3);
                        exps = DataSetOps.slice1(cal, 4);
                        units = DataSetOps.slice1(cal, 5);
                        thresh = DataSetOps.slice1(cal, 6);
                    } else if ( cal == LookupTables.jw_LFR_lo_spec_cal) {
                        coefs = DataSetOps.slice1(cal, 3);
                        exps = DataSetOps.slice1(cal, 4);
                        units = DataSetOps.slice1(cal, 5);
                        thresh = DataSetOps.slice1(cal, 6);
                    } else if (cal == LookupTables.jw_HFR_base_spec_cal) {
                        coefs = DataSetOps.slice1(cal, 3);
                        exps = DataSetOps.slice1(cal, 4);
                        units = DataSetOps.slice1(cal, 5);
                        thresh = DataSetOps.slice1(cal, 6);
                    }
                    // Only the log-amp table is applied with the raw value as exponent.
                    if (cal == LookupTables.jw_HFR_spec_cal) {
                        inv = true;
                    }

                    // thresh0 is a 1/0 mask of values at or above the per-bin threshold,
                    // multiplied in below so floored bins become 0.
                    if ( cal != null ) {

                        QDataSet thresh0 = null;
                        try {
                            if ( floor ) {
                                thresh0 = org.virbo.dsops.Ops.ge(rds, thresh); // Kludge
                            }
                        } catch (IllegalArgumentException e) {
                            org.virbo.dsops.Ops.ge(rds, thresh); // Kludge
                        }
                        QDataSet dep0 = (QDataSet) rds.property(QDataSet.DEPEND_0);
                        MutablePropertyDataSet rds2;
                        String labelTemplate;

                        // Log amp: V = A*B^raw. The other tables use V = A*raw^B, e.g. A=2, B=0.5
                        // and raw 16 give 2*4 = 8.
                        if (inv) {
                            rds2 = (MutablePropertyDataSet) org.virbo.dsops.Ops.multiply(coefs, org.virbo.dsops.Ops.pow(exps, rds));
                            labelTemplate = pktId + "!CVrms!Cv00 calibration" + "!CV=a*B**(inst)" + "!CA=" + coefs.value(0) + " B=" + exps.value(0);
                        } else {
                            rds2 = (MutablePropertyDataSet) org.virbo.dsops.Ops.multiply(coefs, org.virbo.dsops.Ops.pow(rds, exps));
                            labelTemplate = pktId + "!CVrms!Cv01 calibration" + "!CV=A*(inst)**B" + "!CA=" + coefs.value(0) + " B=" + exps.value(0);
                        }

                        if ( floor ) {
                            rds2 = (MutablePropertyDataSet) org.virbo.dsops.Ops.multiply(rds2, thresh0);
                        }
                        // DEPEND_0 is copied over so the frequency tags follow the calibrated
                        // record.
                        rds2.putProperty(QDataSet.DEPEND_0, dep0);  
                        rds2.putProperty(QDataSet.LABEL, labelTemplate);
                        rds2.putProperty(QDataSet.TITLE, labelTemplate.replaceAll("!C", " "));
                        rds = rds2;
                    }

                    // amplify (these amplitudes are in voltage units, so just multiply by attenuations)
                    
                    boolean doAtt= true;
                    if ( doAtt ) {
                        MutablePropertyDataSet rds2 = rds;
                        QDataSet dep0 = (QDataSet) rds.property(QDataSet.DEPEND_0);

                        // HFR ids: pre-attenuation multiplies by 10, and attenuation step attn
                        // multiplies by 10^(-attn/10), e.g. attn 10 gives 0.1.
                        if ( pktId.equals("46") || pktId.equals("47") || pktId.equals("5B") || pktId.equals("5F") || pktId.equals("3B") ) {
                            if (adesc.preAttn == 1) {
                                rds2 = (MutablePropertyDataSet) org.virbo.dsops.Ops.multiply(rds2, org.virbo.dsops.Ops.replicate(10, rds.length()));
                            }
                            if (adesc.attn != 0) {
                                rds2 = (MutablePropertyDataSet) org.virbo.dsops.Ops.multiply(rds2, org.virbo.dsops.Ops.replicate(Math.pow(10, -2 * adesc.attn / 20.), rds.length()));
                            }

                        } else if ( pktId.equals("91") || pktId.equals("F0") ) {
                            // no attenuation adjustments yet
                        } else if ( pktId.equals("92") || pktId.equals("F4") || pktId.equals("93") || pktId.equals("F5") ) {
                            // LFR E ids multiply by 10 once for pre-attenuation and once more for
                            // LFR attenuation; replicate builds a length-n array of tens.
                            QDataSet dsa10 = org.virbo.dsops.Ops.replicate(10, rds.length());
                            if (adesc.preAttn == 1) {
                                rds2 = (MutablePropertyDataSet) org.virbo.dsops.Ops.multiply(rds2, dsa10);
                            }
                            if (adesc.lfrAttn == 1) {
                                rds2 = (MutablePropertyDataSet) org.virbo.dsops.Ops.multiply(rds2, dsa10);
                            }
                        }

                        // The tags are re-attached only when a multiply took place.
                        if ( rds!=rds2 ) {
                            rds2.putProperty(QDataSet.DEPEND_0, dep0);
                        }
                        rds = rds2;
                    }
                }
                  // dB is 20*log10(value/cadenceNS): a value of 4096 gives 0 dB, 40960 gives 20
                  // dB; ids without a divisor throw.
                  if ( "dB".equals(params.get("units")) ) {
                      if ( cadenceNS==0 ) {
                          throw new IllegalArgumentException("bandwidth not set in implementation, units cannot be dB");
                      }
                      MutablePropertyDataSet db= (MutablePropertyDataSet)org.virbo.dsops.Ops.divide( rds, DataSetUtil.asDataSet(cadenceNS) );
                      db= (MutablePropertyDataSet)org.virbo.dsops.Ops.log10( db );
                      db= (MutablePropertyDataSet)org.virbo.dsops.Ops.multiply( DataSetUtil.asDataSet(20), db );
                      db.putProperty( QDataSet.UNITS, Units.dB );
                      rds= db;
                  } else if ( !cal2 ) {
                      // Calibrated values without dB are tagged V/m.
                      rds.putProperty( QDataSet.UNITS, SemanticOps.lookupUnits("v/m") );
                  }                
                
                if ( reduce ) {

                    DataSetBuilder builder = surveyBuilders.get(pktId);
                    if ( builder==null ) {
                        builder= new DataSetBuilder(1,100);
                        builder.putProperty(QDataSet.UNITS, u );
                        surveyBuilders.put(pktId, builder);
                    }
                    // One reducer per id; with a requested resolution a MaxTimeSeriesReducer is
                    // built with the resolution in seconds, otherwise a plain one.
                    TimeSeriesReducer reducer = reducers.get(pktId);
                    if (reducer == null) {
                        if (tsbc != null && tsbc.getTimeResolution() != null ) {
                            reducer = new MaxTimeSeriesReducer(tsbc.getTimeResolution().doubleValue(u.getOffsetUnits()));
                        } else {
                            reducer = new TimeSeriesReducer();
                        }
                        reducers.put(pktId, reducer);
                    }
                    // Once a reducer holds records, a record of a different length is reported and
                    // dropped, so each reducer's records keep one length.
                    if (reducer.length(0) > -1 && rds.length() != reducer.length(0)) {
                        System.err.println("WARNING: skipping record that causes problem: " + pktId + " length=" + rds.length() + ", expected " + reducer.length(0));
                    } else {
                        reducer.addRecord(time0, rds);
                    }
                }

            }

            // Moves to the next packet and lifts the per-packet limit.
            bb.position(position0 + packetLength);
            bb.limit(bb.capacity());

        }
        logger.fine("  done at " + (System.currentTimeMillis() - t0));

        // The background percentile comes straight from params; absent means -1, i.e. no
        // subtraction.
        String backParamStr= params.get( "background" );
        double bkgnd= backParamStr==null ? -1 : Double.parseDouble( backParamStr );

        // background and dB are rejected together, only after the whole file has been read.
        if ( "dB".equals(params.get("units")) && bkgnd>-1 ) {
          throw new IllegalArgumentException("background and db cannot be used at the same time");
        }

        // Raw survey reads were tagged with buffer positions, so the time axis is relabelled as
        // bytes.
        if ((doSurvey || doSurvey2) && cal2 && surveyDss.get("survey")!=null) {
            JoinDataSet surveyDs = surveyDss.get("survey");
            DataSetBuilder builder = surveyBuilders.get("survey");
            builder.putProperty(QDataSet.UNITS, Units.bytes );
            surveyDs.putProperty(QDataSet.DEPEND_0, builder.getDataSet() );
            resultDs = surveyDs;

        } else {
            // For survey types channels holds only the key survey, which never gets a reducer, so
            // such reads fall to the survey branch below.
            if (channels.keySet().size() == 1) {
                String k= channels.keySet().iterator().next();
                TimeSeriesReducer r = reducers.get(k);
                if (r != null) {

                    // The reducer's x tags are marked monotonic, in the packet time unit, with a
                    // 30 s cadence.
                    resultDs = r.getDataSet();
                    DDataSet xTagsDs = r.getXTagsDataSet();
                    xTagsDs.putProperty(QDataSet.CADENCE, DataSetUtil.asDataSet( 30.0,Units.seconds) );
                    xTagsDs.putProperty(QDataSet.MONOTONIC, Boolean.TRUE);
                    xTagsDs.putProperty(QDataSet.UNITS, u );

                    // F1 records keep their own band tags; all other ids assume every record
                    // shares the first record's frequencies and only warn when lengths differ.
                    if ( !k.equals("F1") ) {                
                        // use the first record's tags for all records
                        resultDs.putProperty(QDataSet.JOIN_0, null);
                        resultDs.putProperty(QDataSet.DEPEND_1, resultDs.slice(0).property(QDataSet.DEPEND_0));
                        int len= resultDs.slice(0).length();
                        for ( int i=1; i<resultDs.length(); i++ ) {
                            if ( resultDs.slice(i).length() != len ) {
                                System.err.println("\nWARNING: length changes!!!\n");
                            }
                        }
                    }
                    
                    // Background subtraction applies to the rank-2 spectrogram when a percentile
                    // from 0 up was given.
                    if ( bkgnd>=0 ) {
                        mon.setProgressMessage("subtract background");
                        resultDs= doBackground( resultDs, bkgnd );
                    }

                } else if ( doSurvey || doSurvey2 ) {
                    // Calibrated survey output uses the packet times collected in the builder; no
                    // survey packets gives an empty join.
                    if ( surveyDss.get("survey")!=null ) {
                        resultDs = surveyDss.get("survey");
                        resultDs.putProperty(QDataSet.DEPEND_0, surveyBuilders.get("survey").getDataSet() );
                    } else {
                        resultDs = new JoinDataSet(2);
                        logger.fine("no records found!");
                    }
                } else {
                    resultDs = new JoinDataSet(2);
                    logger.fine("no records found!");
                }
            } else {
                // Several ids become a rank-3 join, one spectrogram per id in first-seen order,
                // each with its own shared frequency tags and optional background subtraction; no
                // reducers gives an empty join that getDataSet reports as no data.
                JoinDataSet join= new JoinDataSet(3);

                for ( String pktId : reducers.keySet() ) {
                    TimeSeriesReducer r = reducers.get(pktId);
                    JoinDataSet ds = r.getDataSet();
                    DDataSet xTagsDs = r.getXTagsDataSet();
                    xTagsDs.putProperty(QDataSet.CADENCE, DataSetUtil.asDataSet( 30.0,Units.seconds) );
                    xTagsDs.putProperty(QDataSet.MONOTONIC, Boolean.TRUE);
                    xTagsDs.putProperty(QDataSet.UNITS, u );
                    ds.putProperty(QDataSet.JOIN_0, null);
                    ds.putProperty(QDataSet.DEPEND_1, ds.slice(0).property(QDataSet.DEPEND_0));
                    if ( bkgnd>=0 ) {
                        mon.setProgressMessage("subtract background");
                        join.join(doBackground( ds, bkgnd ));
                    } else {
                        join.join(ds);
                    }
                }
                resultDs= join;
            }
            // Spectra render as a nearest-neighbour spectrogram, survey ids as a digital display
            // and survey2 id and format pairs as series.
            if ( !doSurvey && !doSurvey2 ) {
                    resultDs.putProperty(QDataSet.RENDER_TYPE, "nnSpectrogram");
            } else {
                if ( doSurvey ) {
                    resultDs.putProperty(QDataSet.DEPEND_1, org.virbo.dsops.Ops.labels(new String[] { "PacketId" }));
                    resultDs.putProperty(QDataSet.RENDER_TYPE, "digital");
                } else if (doSurvey2 ) {
                    resultDs.putProperty(QDataSet.DEPEND_1, org.virbo.dsops.Ops.labels(new String[] { "PacketId", "Format" }));
                    resultDs.putProperty(QDataSet.RENDER_TYPE, "series");
                }
            }
        }

        mon.finished();

        return resultDs;
    }

    /**
     * return the nth percentile for the item.
     * @param ds the data
     * @param n the percentile
     * @return the value at the nth percentile
     */
    public static double getNthPercentile(QDataSet ds, double n) { 
        // Works on a histogram of ds: walks the bins adding counts until the running total exceeds
        // n percent of all points, then returns that bin's x tag. For 200 points and n=10 it stops
        // at the first bin where the running count passes 20.
        QDataSet hds= org.virbo.dsops.Ops.autoHistogram(ds);
        double total= 0;
        QDataSet xds= (QDataSet)hds.property(QDataSet.DEPEND_0);
        // The point count is read from the histogram's user properties; fewer than 10 points
        // throws.
        long total0= (Long)((Map)hds.property(QDataSet.USER_PROPERTIES)).get("total");
        if (total0<10) throw new IllegalArgumentException("less than 10 points...");
        double total1= n * total0/100;
        for ( int i=0; i<hds.length(); i++ ) {
            total+= hds.value(i);
            if ( total > total1 ) { // note on purpose for 0'th percentile we go up 1, like interpolate.  This may choke on empty data or bad fill.
                return xds.value(i);
            }
        }
        throw new IllegalArgumentException("shouldn't be able to get here");

    }
    /**
     * Ops.sort yields the indices that order ds; the value at sorted position floor(length*n/100)
     * is returned, so 50 points and n=10 give the sixth smallest, and n=100 gives the largest.
     */
    public static double getNthPercentileSort( QDataSet ds, double n )  { 
        if (n<0) throw new IllegalArgumentException("n<0");
        if (n>100) throw new IllegalArgumentException("n>=100");
        QDataSet sort= org.virbo.dsops.Ops.sort(ds);
        int i0;
        if ( n==100 ) {
            i0= (int)sort.value(sort.length()-1);
        } else {
            i0= (int)sort.value((int)(ds.length()*n/100));
        }
        return ds.value(i0);
    }

    /**
     * return a rank1 ds with length matching the DEPEND_1 tags.  qube/sparsespectragram is the assumption.
     * @param ds the rank 2 data
     * @param n the percentile
     * @return a rank1 dataset with the background
     */
    public static QDataSet getBackground( QDataSet ds, double n ) {
        // One value per frequency bin: each column is sliced across all records and its nth
        // percentile kept, with the bin tags taken from the DEPEND_1 of ds.
        DDataSet result= DDataSet.createRank1( ds.length(0) );
        result.putProperty( QDataSet.DEPEND_0, ds.property(QDataSet.DEPEND_1) );
        for ( int i=0; i<ds.length(0); i++ ) {
            QDataSet slice= DataSetOps.slice1(ds,i);
            double v= getNthPercentileSort(slice,n);
            result.putValue(i,v);
        }
        return result;
    }

    public static MutablePropertyDataSet doBackground( MutablePropertyDataSet ds, double n ) {
        // Needs a rank-2 spectrogram; with fewer than 10 records ds comes back unchanged and no dB
        // conversion is done.
        if ( ds.rank()!=2 ) throw new IllegalArgumentException("expected rank 2 for background");
        if ( ds.length()<10 ) return ds;
        QDataSet background= getBackground( ds, n );
        // A non-writable input is copied so the subtraction can run in place.
        if ((ds instanceof WritableDataSet ) == false ) {
            ds= (MutablePropertyDataSet)org.virbo.dsops.Ops.copy(ds);
        }
        // dB input has the background subtracted; other input becomes 20*log10(value/background),
        // e.g. ten times background gives 20 dB. Results below 0 are clipped to 0.
        boolean db= (ds.property(QDataSet.UNITS)==Units.dB);
        if ( ds instanceof WritableDataSet ) {
            for ( int i=0; i<ds.length(0); i++ ) {
                for ( int j=0; j<ds.length(); j++ ) {
                    WritableDataSet wds=(WritableDataSet)ds;
                    wds.putValue( j, i, Math.max( 0, db ? wds.value(j,i)-background.value(i) :  20*Math.log10( wds.value(j,i)/background.value(i) ) ) );
                }
            }
        } else {
            for ( int i=0; i<ds.length(0); i++ ) {
                for ( int j=0; j<ds.length(); j++ ) {
                    WritableDataSet wds=(WritableDataSet) ds.slice(j);
                    wds.putValue( i, Math.max( 0, db ? wds.value(j,i)-background.value(i) : 20*Math.log10( wds.value(j,i)/background.value(i) ) ) );
                }
            }
        }
        // Units become dB, so the output always carries dB.
        ds.putProperty( QDataSet.UNITS, Units.dB );

        return ds;
    }


    /**
     * return the amplitude spectrum of the waveform, in dB relative to full scale.
     * @param wfds the waveform
     * @param params the URI parameters
     * @return the spectrum
     */
    private static MutablePropertyDataSet doFFT(MutablePropertyDataSet wfds, Map<String, String> params) {
        QDataSet ds = wfds;

        // The mean is removed first so the DC offset does not dominate the spectrum.
        double avg = 0;
        boolean doMean = true;
        if (doMean) {
            double sum = 0;
            int n = wfds.length();
            for (int i = 0; i < n; i++) {
                sum += wfds.value(i) / n;
            }
            avg = sum;
        }

        if (avg != 0) {
            ds = org.virbo.dsops.Ops.subtract(ds, DataSetUtil.asDataSet(avg));
        }

        boolean doWindow = false;
        if (doWindow) {
            if ( windowDs==null || windowDs.length() != ds.length()) {
                windowDs = FFTUtil.getWindowHanning(ds.length());
            }
            ds = org.virbo.dsops.Ops.multiply(windowDs, ds);
        }

        // fftPower gives the power per frequency bin; trim(1, ...) then drops bin 0, the DC term.
        MutablePropertyDataSet power = (MutablePropertyDataSet) org.virbo.dsops.Ops.fftPower(ds);

        MutablePropertyDataSet w2 = (MutablePropertyDataSet) power.trim(1, power.length());

        // Full-scale reference of 2^16 counts: amplitude is sqrt(power)/65536 in dB, so 65536
        // gives 0 dB and 6553.6 gives -20 dB.
        double kludgeAmp = Math.pow(2, 16);

        boolean wantVoltsOverRootHz = true;
        if (wantVoltsOverRootHz) {
            MutablePropertyDataSet db = w2;
            QDataSet sqrt = org.virbo.dsops.Ops.sqrt(db);
            sqrt = org.virbo.dsops.Ops.divide(sqrt, DataSetUtil.asDataSet(kludgeAmp)); // kludge
            sqrt = org.virbo.dsops.Ops.log10(sqrt);
            sqrt = org.virbo.dsops.Ops.multiply(sqrt, DataSetUtil.asDataSet(20));

            db = (MutablePropertyDataSet) sqrt;
            db.putProperty(QDataSet.UNITS, Units.dB); // We want a unit to describe the full-scale.

            return db;

        } else {
            return (MutablePropertyDataSet) org.virbo.dsops.Ops.sqrt(w2);
        }

    }

    /**
     * just a test rig
     * @param args
     */
    public static void main(String[] args) throws MalformedURLException, Exception {
        // Test rig that reads one file in survey mode with a null monitor and prints the result.
        URL url = new URL("file:///opt/project/juno/data/flight/rpwgse/2011_02/07/2011_02_07T20.hrs_rec.ucal?type=survey");

        Level0DataSource ds = new Level0DataSource(url.toURI());
        QDataSet result = ds.getDataSet(new NullProgressMonitor());
        System.err.println(result);
    }
}
