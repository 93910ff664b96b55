/*
 * Turns a library FetchConfig into a bean of plain strings and string maps, and turns such a bean
 * back into a FetchConfig. Going out, convert(FetchConfig) copies the site id, the parameter and
 * filter maps and the next-pages settings, and stores the enum as its name. Coming back,
 * convert(PLFSiteConfig, PLFProvider) asks the provider for the config of the bean's site id and
 * then calls applyValuesToPLFConfig on it. That method first writes each saved parameter value,
 * swapping in known renamed values. It then maps a known old parameter name onto its newer
 * parameters, and last copies the filter map and the next-pages fields.
 */
package org.telnevo.app.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.telnevo.app.utils.ConfigBean;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;
import org.telnevo.lib.linkfetcher.plf.FetchConfigBase;
import org.telnevo.lib.linkfetcher.plf.PLFProvider;
import org.telnevo.lib.linkfetcher.plf.params.LFDParameter;

@ConfigBean
public class PLFSiteConfig {

	/**
	 * Key passed to the provider's getSiteConfig; applyValuesToPLFConfig throws ConfigException
	 * when it differs from the target config's site id.
	 */
	private String siteId;
	private Map<String, String> valuesMap; // maps parameter names to values
	private Map<String, String> filterValuesMap; // maps filter names to values
	private String nextPagesMode; // name of a FetchConfigBase.NextPagesMode constant
	
	private boolean nextPagesModeEditable; 
	private String nextPagesFilterRegex;
	private String nextPagesFilterRegexVal;
	
	
	
	/**
	 * Returns null for null input. Both maps are copied into new LinkedHashMaps, so later changes
	 * to the FetchConfig's maps do not show in the bean.
	 */
	public static PLFSiteConfig convert(FetchConfig input){
		if (input == null) 
			return null;
		
		PLFSiteConfig output = new PLFSiteConfig();
		
		output.setSiteId(input.getSiteId());
		
		output.setValuesMap(PLFSiteConfig.copyMap(input.getValuesMap()));
		
		output.setFilterValuesMap(PLFSiteConfig.copyMap(input.getFilterValuesMap()));
		
		// Stored as the constant's name so it can be restored with toEnum; a null mode stays null.
		output.setNextPagesMode(PLFSiteConfig.enumToString(input.getNextPagesMode()));
		output.setNextPagesModeEditable(input.isNextPagesModeEditable());
		output.setNextPagesFilterRegex(input.getNextPagesFilterRegex());
		output.setNextPagesFilterRegexVal(input.getNextPagesFilterRegexVal());
		
		return output;
	}
	

	
	
	public static FetchConfig convert(PLFSiteConfig input, PLFProvider plf){
		if (input == null) 
			return null;
		
		FetchConfig output = plf.getSiteConfig(input.getSiteId());
		
		input.applyValuesToPLFConfig(output);
		
		return output;
	}
	
	/**
	 * Same as the two-argument form, using DefaultLinkFetcher's provider.
	 */
	public static FetchConfig convert(PLFSiteConfig input){
		if (input == null) 
			return null;
		
		return convert(input, DefaultLinkFetcher.getProvider());
	}
	
	
	
	/** Apply the values of this bean to an existing LFD. 
	 * 
	 * @param config
	 * @throws ConfigException when the supplied configuration is not compatible with the config file.
	 * (For example if the parameter values in the config file are not valid choices.)
	 */
	@SneakyThrows
	public void applyValuesToPLFConfig(FetchConfig config){
		// A bean can only be applied to the config of its own site; for example, a bean for one
		// site id given another site's config fails here before anything is changed.
		if (!this.getSiteId().equals(config.getSiteId())){
			throw new ConfigException("The site Ids do not match");
		}
		
		// Only parameters that appear both in this list and in the saved map get a value; saved
		// names with no matching parameter are skipped by this loop.
		List<LFDParameter> list = config.getParameters();
		if (list != null){
			Map<String, String> savedMap = this.getValuesMap();
			if (savedMap != null){
				for (LFDParameter param : list){
					String value = savedMap.get(param.getName());
					if (value != null){
						// A saved value the parameter still accepts is kept as is. Otherwise
						// getUpdatedValue may rename it, for example "From retweeter or quoter"
						// becomes "From retweeter" for Retweet_Naming_Reference on twitter.com. A
						// value with no known rename stays the same, and setParameterValue may
						// then reject it.
						if(config.isValidValue(param, value)){
							// the saved value is still accepted by the parameter
						}else{
							value = getUpdatedValue(config.getSiteId(), param, value);
						}
						try{
							config.setParameterValue(param, value);
						}
						catch(IllegalArgumentException ex){
							throw new ConfigException(ex);
						}
					}
				}
				
				// handle old-style parameters, for which the values could be very different
				handleKnownLFDParameterNameChanges(savedMap, list, config);
				
				
			}
		}
		
		config.setFilterValuesMap(this.getFilterValuesMap());
		
		// A name that matches no NextPagesMode constant makes valueOf throw
		// IllegalArgumentException, which is not wrapped in ConfigException.
		config.setNextPagesMode(PLFSiteConfig.toEnum(this.getNextPagesMode()));
		
		config.setNextPagesModeEditable(this.isNextPagesModeEditable());
		config.setNextPagesFilterRegex(this.getNextPagesFilterRegex());
		config.setNextPagesFilterRegexVal(this.getNextPagesFilterRegexVal());
	}
	
	
	/** This code attemps to handle changes of parameter names.
	 *  It does not handle changes in the values.
	 * 
	 * @param savedMap
	 * @param list
	 */
	@SneakyThrows
	private void handleKnownLFDParameterNameChanges(Map<String, String> savedMap, List<LFDParameter> list, FetchConfig plfConfig){
		
		// Only instagram.com is handled. Its saved Account_Coverage value is spread over the
		// Feed_Posts, Stories and Highlights parameters; for example, "Highlights only" sets
		// Highlights to the cookie-import choice and Feed_Posts to "No". A saved value matching
		// none of these branches changes nothing.
		if ("instagram.com".equals(this.getSiteId())){
			final String oldAccountCoverageParamName = "Account_Coverage"; 
			final String oldValueAccountCoverage = savedMap.get(oldAccountCoverageParamName);
			if (oldValueAccountCoverage != null){
				try{
					if ("Posts only".equals(oldValueAccountCoverage)){
						// getLFDParameterByName returns null when the list has no parameter of
						// that name, and that null is handed straight to setParameterValue.
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Feed_Posts"), "Yes");
					}else if ("Stories only".equals(oldValueAccountCoverage)){
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Stories"), "Yes (Requires cookie import)");
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Feed_Posts"), "No");
					}else if ("Highlights only".equals(oldValueAccountCoverage)){
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Highlights"), "Yes (Requires cookie import)");
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Feed_Posts"), "No");
					}else if ("Posts and stories".equals(oldValueAccountCoverage)){
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Feed_Posts"), "Yes");
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Stories"), "Yes (Requires cookie import)");
					}else if ("Posts and highlights".equals(oldValueAccountCoverage)){
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Feed_Posts"), "Yes");
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Highlights"), "Yes (Requires cookie import)");
					}else if ("Posts, stories and highlights".equals(oldValueAccountCoverage)){
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Feed_Posts"), "Yes");
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Stories"), "Yes (Requires cookie import)");
						plfConfig.setParameterValue(this.getLFDParameterByName(list, "Highlights"), "Yes (Requires cookie import)");
					}
				}
				catch(IllegalArgumentException ex){
					throw new ConfigException(ex);
				}
			}
		}
	}
	
	
	
	
	
	
	
	/**
	 * Both list converters return null for null input and keep the element order, converting each
	 * element with LFDParamAndValues.convert.
	 */
	private static List<LFDParamAndValues> convertList(List<LFDParameter> input){
		if (input == null){
			return null;
		}
		List<LFDParamAndValues> output = new ArrayList<>();
		for (LFDParameter param : input){
			output.add(LFDParamAndValues.convert(param));
		}
		return output;
	}
	
	
	private static List<LFDParameter> convertList2(List<LFDParamAndValues> input){
		if (input == null){
			return null;
		}
		List<LFDParameter> output = new ArrayList<>();
		for (LFDParamAndValues param : input){
			output.add(LFDParamAndValues.convert(param));
		}
		return output;
	}
	

	/**
	 * Both map converters use LinkedHashMap so the entry order of the input is kept; only keys are
	 * converted, values are passed through.
	 */
	private static Map<LFDParamAndValues, String> convertMap(Map<LFDParameter, String> input){
		if (input == null){
			return null;
		}
		Map<LFDParamAndValues, String> output = new LinkedHashMap<>();
		for (Map.Entry<LFDParameter, String> entry : input.entrySet()) {
			LFDParameter key = entry.getKey();
			String value = entry.getValue();
			output.put( LFDParamAndValues.convert(key), value);
		}
		return output;
	}
	
	private static Map<LFDParameter, String> convertMap2(Map<LFDParamAndValues, String> input){
		if (input == null){
			return null;
		}
		Map<LFDParameter, String> output = new LinkedHashMap<>();
		for (Map.Entry<LFDParamAndValues, String> entry : input.entrySet()) {
			LFDParamAndValues key = entry.getKey();
			String value = entry.getValue();
			output.put(LFDParamAndValues.convert(key), value);
		}
		return output;
	}
	
	/**
	 * Shallow copy: a new map in the same iteration order holding the same string references; null
	 * stays null.
	 */
	private static Map<String, String> copyMap(Map<String, String> input){
		if (input == null){
			return null;
		}
		return new LinkedHashMap<>(input);
	}
	
	private static String enumToString(FetchConfigBase.NextPagesMode value){
		if (value == null){ return null;}
		return value.name();
	}
	
	
	/**
	 * Inverse of enumToString; null maps to null.
	 */
	private static FetchConfigBase.NextPagesMode toEnum(String name){
		if (name == null){ return null;}
		return FetchConfigBase.NextPagesMode.valueOf(name);
	}
	

	
	
	
	//----- standard getters/setters ---------------------------------------------------------------------------------
	
	


	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public Map<String, String> getValuesMap() {
		return valuesMap;
	}

	public void setValuesMap(Map<String, String> valuesMap) {
		this.valuesMap = valuesMap;
	}

	public Map<String, String> getFilterValuesMap() {
		return filterValuesMap;
	}

	public void setFilterValuesMap(Map<String, String> filterValuesMap) {
		this.filterValuesMap = filterValuesMap;
	}

	public String getNextPagesMode() {
		return nextPagesMode;
	}

	public void setNextPagesMode(String nextPagesMode) {
		this.nextPagesMode = nextPagesMode;
	}

	public boolean isNextPagesModeEditable() {
		return nextPagesModeEditable;
	}

	public void setNextPagesModeEditable(boolean nextPagesModeEditable) {
		this.nextPagesModeEditable = nextPagesModeEditable;
	}

	public String getNextPagesFilterRegex() {
		return nextPagesFilterRegex;
	}

	public void setNextPagesFilterRegex(String nextPagesFilterRegex) {
		this.nextPagesFilterRegex = nextPagesFilterRegex;
	}

	public String getNextPagesFilterRegexVal() {
		return nextPagesFilterRegexVal;
	}

	public void setNextPagesFilterRegexVal(String nextPagesFilterRegexVal) {
		this.nextPagesFilterRegexVal = nextPagesFilterRegexVal;
	}
	
	// -----------------------------------------------------------------------------------------------------------------------
	
	
	private String getUpdatedValue(String siteId, LFDParameter lfdParam, String oldValue){
		// Returns oldValue unless site id, old value and parameter name all match one known
		// rename. For example, on local.host a Naming_scheme value of "Use URL-code of post"
		// becomes "Use URL-code of post only", while the same value under another parameter name
		// is returned unchanged.
		String newValue = oldValue;
		
		if ("local.host".equals(siteId)) {
			if ("Use URL-code of post".equals(oldValue)) {
				if (lfdParam.getName().equals("Naming_scheme")){
					newValue = "Use URL-code of post only";
				}
			}
			
		}else if ("instagram.com".equals(siteId)){
			if ("Use URL-code of IG post".equals(oldValue)){
				if (lfdParam.getName().equals("Naming_scheme")){
					newValue = "Use URL-code of IG post only";
				}
			}
		}
		
		else if ("twitter.com".equals(siteId)){
			if ("From retweeter or quoter".equals(oldValue)){
				if (lfdParam.getName().equals("Retweet_Naming_Reference")){
					newValue = "From retweeter";
				}
			}
		}
		
		return newValue;
	}
	
	
	/**
	 * Linear scan returning the first parameter with that exact name, or null if none matches;
	 * list must be non-null.
	 */
	private LFDParameter getLFDParameterByName(List<LFDParameter> list, String name){
		for (LFDParameter lfdParam : list){
			if (lfdParam.getName().equals(name)){
				return lfdParam;
			}
		}
		return null;
	}
}
