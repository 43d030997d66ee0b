/*
 * Builds Level 0 Waves data sources from URIs. getDataSource sends names ending in .PKT or .ucal
 * to a single-file reader, sends paths with no short extension to a multi-file reader, and refuses
 * other extensions. reject makes the same split and also requires a timerange parameter in the
 * multi-file case. getCapability adds time-series browsing, and getCompletions lists the parameter
 * names and values offered while a user edits the URI.
 */
package org.pw.juno.waves;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.das2.util.monitor.ProgressMonitor;
import org.virbo.datasource.AbstractDataSourceFactory;
import org.virbo.datasource.CompletionContext;
import org.virbo.datasource.DataSource;
import org.virbo.datasource.DefaultTimeSeriesBrowse;
import org.virbo.datasource.URISplit;
import org.virbo.datasource.capability.TimeSeriesBrowse;

/**
 * Uses org.pw.juno.waves.Level0DataSource (single .PKT or .ucal files) or
 * org.pw.juno.waves.MultiFileDataSource to make a Level 0 Waves handler.
 */
public class Level0DataSourceFactory extends AbstractDataSourceFactory {

	public Level0DataSourceFactory() {
		super();
	}

	/**
	 * The choice rests only on the file part of the URI. For example, "x.ucal" gives a single-file
	 * source, "data.txt" throws because its last four characters ".txt" contain a dot, and
	 * "juno/2016" gives a multi-file source. A name of four characters or fewer that matches
	 * neither suffix also goes to the multi-file source.
	 */
	public DataSource getDataSource(URI uri) throws Exception {
		URISplit split = URISplit.parse(uri);

		int slen = split.file.length();
		if (split.file.endsWith(".PKT") || split.file.endsWith(".ucal")) {
			return new Level0DataSource(uri);
		} else if (slen > 4
				&& split.file.substring(slen - 4, slen).contains(".")) {
			throw new IllegalArgumentException(
					"file part of URI cannot end with anything besides \".PKT\"");
		} else {
			return new MultiFileDataSource(uri);
		}

	}

	/**
	 * A TimeSeriesBrowse request gets a new DefaultTimeSeriesBrowse on every call. Any other
	 * capability class is resolved by the superclass.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getCapability(Class<T> clazz) {
		if (clazz == TimeSeriesBrowse.class) {
			return (T) new DefaultTimeSeriesBrowse();
		} else {
			return super.getCapability(clazz);
		}
	}

	/**
	 * Parameter-name completions list seven keys. Value completions exist only for type (also
	 * reached through the name mode), units, fft, cal, ch and floor, so background gets no value
	 * list. Any other context or name falls through to the superclass.
	 */
	@Override
	public List<CompletionContext> getCompletions(
			final CompletionContext context, ProgressMonitor mon)
			throws Exception {

		// The contexts are compared with ==, so this matches only the same constant object that
		// CompletionContext defines.
		if (context.context == CompletionContext.CONTEXT_PARAMETER_NAME) {
			List<CompletionContext> result = new ArrayList<CompletionContext>();

			result.add(new CompletionContext(
					CompletionContext.CONTEXT_PARAMETER_NAME, "type=",
					"select the type to display"));
			result.add(new CompletionContext(
					CompletionContext.CONTEXT_PARAMETER_NAME, "cal=",
					"raw calibration"));
			result.add(new CompletionContext(
					CompletionContext.CONTEXT_PARAMETER_NAME, "ch=",
					"channel of S+N,N,or S"));
			result.add(new CompletionContext(
					CompletionContext.CONTEXT_PARAMETER_NAME, "floor=",
					"filter out noise floor"));
			result.add(new CompletionContext(
					CompletionContext.CONTEXT_PARAMETER_NAME, "background=",
					"background level in percent (0-100)"));

			result.add(new CompletionContext(
					CompletionContext.CONTEXT_PARAMETER_NAME, "units=",
					"request dB units"));
			result.add(new CompletionContext(
					CompletionContext.CONTEXT_PARAMETER_NAME, "fft=", "perform Fourier Transform"));
			return result;
		} else if (context.context == CompletionContext.CONTEXT_PARAMETER_VALUE) {
			// The parameter name is taken from the context that is being completed, so the value
			// lists below depend on which key the cursor is after.
			String paramName = CompletionContext.get(
					CompletionContext.CONTEXT_PARAMETER_NAME, context);
			// The same value list serves both mode and type, although only type= is offered as a
			// parameter name above.
			if (paramName.equals("mode") || paramName.equals("type")) {
				List<CompletionContext> result = new ArrayList<CompletionContext>();

				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "E", null,
						null, "E field types", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "B", null,
						null, "B field types", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "EW", null,
						null, "E-Field waves types (LFR for now)", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "BW", null,
						null, "B-Field waves types (LFR for now)", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "Ehi", null,
						null, "E field HFR types", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "Elo", null,
						null, "E field LFR types", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "survey",
						null, null, null, "survey the available types", true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "survey2",
						null, null, null, "survey2 the available types", true));
				
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "91",
						null, null, "91: LFR B spec", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "92",
						null, null, "92: LFR E Lo spec", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "93",
						null, null, "93: LFR E Hi spec", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "46",
						null, null, "46: HFR fallback", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "47",
						null, null, "47: HFR", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "5B",
						null, null, "5B: HFR base fallback", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "5F",
						null, null, "5F: HFR base", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "F0",
						null, null, "F0: LFR B Noise Spectrum", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "F4",
						null, null, "F4: LFR Lo E Noise Spectrum", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "F5",
						null, null, "F5: LFR Hi E Noise Spectrum", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "F1",
						null, null, "F1: HFWBR Band Spectrum", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "F2",
						null, null, "F2: HFR Band Spectrum", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "3B",
						null, null, "3B: HFWBR baseband wfrm HFRL", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "7B",
						null, null, "HFWBR I A/D", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "7F",
						null, null, "HFR I A/D", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "A1",
						null, null, "A1: LFR B WFRM", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "A2",
						null, null, "A2: LFR W lo WFRM", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "A3",
						null, null, "A3: LFR W hi WFRM", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "A0",
						null, null, "A0: LFR B Noise WFRM", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "A4",
						null, null, "A4: LFR W lo Noise WFRM", null, true));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "A5",
						null, null, "A5: LFR W hi Noise WFRM", null, true));
				return result;
			} else if (paramName.equals("units")) {
				List<CompletionContext> result = new ArrayList<CompletionContext>();
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "dB",
						"use decibels for units"));
				return result;
			} else if (paramName.equals("fft")) {
				List<CompletionContext> result = new ArrayList<CompletionContext>();
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "y",
						"do FFT"));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "n",
						"do not perform FFT"));
				return result;
			} else if (paramName.equals("cal")) {
				List<CompletionContext> result = new ArrayList<CompletionContext>();
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "raw",
						"perform no calibration"));
				return result;
			} else if (paramName.equals("ch")) {
				List<CompletionContext> result = new ArrayList<CompletionContext>();
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "S+N",
						"Signal + Noise"));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "N", "Noise"));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "S", "Signal"));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "len", "packet length"));
				return result;
			} else if (paramName.equals("floor")) {
				List<CompletionContext> result = new ArrayList<CompletionContext>();
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "yes",
						"remove noise from data (when calibrating)"));
				result.add(new CompletionContext(
						CompletionContext.CONTEXT_PARAMETER_VALUE, "no",
						"leave in noise floor in data"));
				return result;
			}
		}

		return super.getCompletions(context, mon);
	}

	@Override
	public boolean reject(String resourceURI, List<String> problems,
			ProgressMonitor mon) {

		URISplit split = URISplit.parse(resourceURI);
		
		if ( split.file==null ) return true;
		
		if ( split.file.equals("file:///") ) return true;
		
		if (split.file.endsWith(".PKT") || split.file.endsWith(".ucal")) {
			return super.reject(resourceURI, problems, mon);
			
		} else {
			Map<String, String> params= URISplit.parseParams(split.params);
			// The superclass check runs first. A missing timerange rejects the URI even when that
			// check passes.
			return super.reject(resourceURI, problems, mon) || !params.containsKey("timerange");

		}
		

	}

}
