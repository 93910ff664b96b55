package org.telnevo.app.config;

import java.util.ArrayList;
import java.util.List;

import org.telnevo.app.utils.ConfigBean;
import org.telnevo.lib.linkfetcher.plf.params.LFDParameter;

/**
 * Config-side copy of LFDParameter; the two convert overloads map each way.
 */
@ConfigBean
public class LFDParamAndValues
{
	/**
	 * name of the parameter
	 */
	private String name;

	/**
	 * list of possible values for this parameter
	 */
	private List<String> expectedValues;

	/**
	 * @return the name
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the expectedValues
	 */
	public List<String> getExpectedValues()
	{
		return this.expectedValues;
	}

	/**
	 * @param expectedValues
	 *            the expectedValues to set
	 */
	public void setExpectedValues(List<String> expectedValues)
	{
		this.expectedValues = expectedValues;
	}

	/**
	 * Null gives null. The value list is copied into a new ArrayList, so the two objects never
	 * share it; a null list leaves the result's list unset. A bare null argument does not compile,
	 * because both overloads accept it.
	 */
	public static LFDParamAndValues convert(LFDParameter object)
	{
		if (object == null)
		{
			return null;
		}

		LFDParamAndValues result = new LFDParamAndValues();
		result.setName(object.getName());

		List<String> expectedValues = object.getExpectedValues();

		if (expectedValues != null)
		{
			result.setExpectedValues(new ArrayList<>(expectedValues));
		}

		return result;
	}

	/**
	 * Mirrors the other convert, with the same null handling and list copy.
	 */
	public static LFDParameter convert(LFDParamAndValues object)
	{
		if (object == null)
		{
			return null;
		}

		LFDParameter result = new LFDParameter();

		result.setName(object.getName());
		List<String> expectedValues = object.getExpectedValues();

		if (expectedValues != null)
		{
			result.setExpectedValues(new ArrayList<>(expectedValues));
		}

		return result;
	}
}
