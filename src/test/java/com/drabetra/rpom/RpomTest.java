/*
 * Unit tests that pin down how Rpom binds request parameters onto fields marked with
 * @RequestParam. Each test builds a mocked ServletRequest from name/value pairs, calls readParams
 * on a new Rpom and checks the bean's fields. The static nested classes are the beans, with one
 * setter per bound field. The cases cover type conversion, repeated names filling arrays, failed
 * or empty values, nested objects and indexed lists read from prefixed names, the separator
 * setting, and missing setters.
 */
package com.drabetra.rpom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.drabetra.rpom.annotaions.RequestParam;
import com.drabetra.rpom.exception.RpomException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.junit.Test;

public class RpomTest {
	
	/**
	 * A mocked request that answers as a container does, from name/value pairs; a name may repeat.
	 */
	private static ServletRequest request(String... pairs) {
		// A LinkedHashMap keeps the names in first-seen order, so getParameterNames lists them as
		// given. Each name maps to all of its values, in order.
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (!params.containsKey(pairs[i])) {
				params.put(pairs[i], new ArrayList<String>());
			}
			params.get(pairs[i]).add(pairs[i + 1]);
		}
		
		ServletRequest request = mock(ServletRequest.class);
		// thenAnswer builds a fresh Enumeration on each call, so the names can be walked more than
		// once.
		when(request.getParameterNames()).thenAnswer(inv -> Collections.enumeration(params.keySet()));
		// A repeated name answers with its first value.
		when(request.getParameter(anyString())).thenAnswer(inv -> params.get(inv.getArgument(0)).get(0));
		when(request.getParameterValues(anyString())).thenAnswer(inv -> params.get(inv.getArgument(0)).toArray(new String[0]));
		return request;
	}
	
	@Test
	public void plainValuesAreBoundByFieldNameParamAndType() throws RpomException {
		Plain bean = new Plain();
		// "30" becomes an int and "TRUE" a boolean. total, declared as Number, is converted as a
		// Long; 12345678901 is above Integer.MAX_VALUE, so only a long holds it. The param "mail"
		// fills email.
		new Rpom().readParams(request("name", "Ann", "age", "30", "active", "TRUE", "ratio", "0.5", 
				"mail", "ann@example.org", "total", "12345678901"), bean);
		
		assertEquals("Ann", bean.name);
		assertEquals(30, bean.age);
		assertTrue(bean.active);
		assertEquals(Double.valueOf(0.5), bean.ratio);
		assertEquals("ann@example.org", bean.email);
		assertEquals(12345678901L, bean.total);
	}
	
	@Test
	public void repeatedParametersFillArrays() throws RpomException {
		Plain bean = new Plain();
		// Each repeated name becomes one array element, in order. The empty middle nums value is
		// kept as a null element rather than dropped, giving {1, null, 3}.
		new Rpom().readParams(request("tags", "a", "tags", "b", "nums", "1", "nums", "", "nums", "3"), bean);
		
		assertArrayEquals(new String[] {"a", "b"}, bean.tags);
		assertArrayEquals(new Integer[] {1, null, 3}, bean.nums);
	}
	
	@Test
	public void valueThatFailsToConvertLeavesItsFieldAndTheRestIsBound() throws RpomException {
		Plain bean = new Plain();
		bean.age = 7;
		Integer[] nums = {7};
		bean.nums = nums;
		// "abc" cannot become an int and "x" spoils the nums array, so both fields keep their
		// prior values, while name is still bound.
		new Rpom().readParams(request("age", "abc", "nums", "1", "nums", "x", "name", "Ann"), bean);
		
		assertEquals(7, bean.age);
		// assertSame shows that the array was not replaced, not even by a partly filled one.
		assertSame(nums, bean.nums);
		assertEquals("Ann", bean.name);
	}
	
	@Test
	public void emptyValueLeavesTheField() throws RpomException {
		Plain bean = new Plain();
		bean.name = "old";
		// An empty string counts as no value, so setName is not called.
		new Rpom().readParams(request("name", ""), bean);
		
		assertEquals("old", bean.name);
	}
	
	@Test
	public void nestedObjectsAreReadFromPrefixedKeysToAnyDepth() throws RpomException {
		Holder bean = new Holder();
		// With the default '_' separator, address_geo_lat walks address, then geo, then lat,
		// creating both intermediate objects.
		new Rpom().readParams(request("address_city", "Oslo", "address_geo_lat", "59.9"), bean);
		
		assertEquals("Oslo", bean.address.city);
		assertEquals(59.9, bean.address.geo.lat, 0);
	}
	
	@Test
	public void listGetsOneElementPerIndexedKey() throws RpomException {
		Holder bean = new Holder();
		// The digit after the list name is the element index. items0_name and items0_qty fill one
		// Item; items1_name fills another, whose qty stays null. codes has no ListType and takes
		// the raw strings.
		new Rpom().readParams(request("items0_name", "pen", "items0_qty", "2", "items1_name", "ink", 
				"codes0", "a", "codes1", "b"), bean);
		
		// Keying by name makes the check independent of list order. The size check below catches
		// duplicates that the set would hide.
		Map<String, Integer> qtyByName = new HashMap<String, Integer>();
		for (Item item: bean.items) {
			qtyByName.put(item.name, item.qty);
		}
		Map<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("pen", 2);
		expected.put("ink", null);
		assertEquals(expected, qtyByName);
		assertEquals(new HashSet<Object>(Arrays.asList("a", "b")), new HashSet<Object>(bean.codes));
		assertEquals(2, bean.codes.size());
	}
	
	@Test
	public void separatorHoldsForEveryInstance() throws RpomException {
		// The separator is set on a throwaway instance yet seen by the next one, so it is shared
		// by all instances. The finally block restores '_' so that later tests, in any order,
		// parse with the default.
		new Rpom().setParamNameSeparator('.');
		try {
			Holder bean = new Holder();
			new Rpom().readParams(request("address.city", "Oslo", "address.geo.lat", "1.5", "items0.name", "pen"), bean);
			
			assertEquals("Oslo", bean.address.city);
			assertEquals(1.5, bean.address.geo.lat, 0);
			assertEquals("pen", bean.items.get(0).name);
		} finally {
			new Rpom().setParamNameSeparator('_');
		}
	}
	
	@Test
	public void missingTopLevelSetterThrowsNamingTheBean() {
		try {
			// At the top level, a field with no setter is an error, and its message names the
			// bean's class.
			new Rpom().readParams(request("name", "Ann"), new NoSetter());
			fail("RpomException expected");
		} catch (RpomException e) {
			assertTrue(e.getMessage().contains(NoSetter.class.getName()));
		}
	}
	
	@Test
	public void missingNestedSetterSkipsOnlyThatField() throws RpomException {
		Holder bean = new Holder();
		// Broken lacks setName, so broken_name is skipped while broken_city still fills the same
		// nested object.
		new Rpom().readParams(request("broken_name", "x", "broken_city", "Oslo"), bean);
		
		assertEquals("Oslo", bean.broken.city);
	}
	
	public static class Plain {
		
		@RequestParam
		String name;
		
		@RequestParam
		int age;
		
		@RequestParam
		boolean active;
		
		@RequestParam
		Double ratio;
		
		@RequestParam(param = "mail")
		String email;
		
		/**
		 * The field is Number but setTotal takes Long; type = Long.class selects the conversion.
		 */
		@RequestParam(type = Long.class)
		Number total;
		
		@RequestParam
		String[] tags;
		
		@RequestParam
		Integer[] nums;
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setAge(int age) {
			this.age = age;
		}
		
		public void setActive(boolean active) {
			this.active = active;
		}
		
		public void setRatio(Double ratio) {
			this.ratio = ratio;
		}
		
		public void setEmail(String email) {
			this.email = email;
		}
		
		public void setTotal(Long total) {
			this.total = total;
		}
		
		public void setTags(String[] tags) {
			this.tags = tags;
		}
		
		public void setNums(Integer[] nums) {
			this.nums = nums;
		}
	}
	
	public static class Holder {
		
		@RequestParam
		Address address;
		
		@RequestParam(ListType = Item.class)
		List<Item> items;
		
		@RequestParam
		List<Object> codes;
		
		@RequestParam
		Broken broken;
		
		public void setAddress(Address address) {
			this.address = address;
		}
		
		public void setItems(List<Item> items) {
			this.items = items;
		}
		
		public void setCodes(List<Object> codes) {
			this.codes = codes;
		}
		
		public void setBroken(Broken broken) {
			this.broken = broken;
		}
	}
	
	public static class Address {
		
		@RequestParam
		String city;
		
		@RequestParam
		Geo geo;
		
		public void setCity(String city) {
			this.city = city;
		}
		
		public void setGeo(Geo geo) {
			this.geo = geo;
		}
	}
	
	public static class Geo {
		
		@RequestParam
		double lat;
		
		public void setLat(double lat) {
			this.lat = lat;
		}
	}
	
	public static class Item {
		
		@RequestParam
		String name;
		
		@RequestParam
		Integer qty;
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setQty(Integer qty) {
			this.qty = qty;
		}
	}
	
	public static class Broken {
		
		@RequestParam
		String name;
		
		@RequestParam
		String city;
		
		public void setCity(String city) {
			this.city = city;
		}
	}
	
	public static class NoSetter {
		
		@RequestParam
		String name;
	}
	
}
