/*
 * Runnable demo that serves Rpom binding over HTTP. main starts an embedded Jetty server whose one
 * servlet, mapped to every path, fills a new Form from the request parameters. It then writes the
 * bound values back as plain text. Form, Address and Item show the annotations in use: a renamed
 * parameter, an array, a nested object read from address_-prefixed names, and an indexed list of
 * Item.
 */
package com.drabetra.rpom.example;

import com.drabetra.rpom.Rpom;
import com.drabetra.rpom.annotaions.RequestParam;
import com.drabetra.rpom.exception.RpomException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The library's example: embedded Jetty on 127.0.0.1 with one servlet that binds each request into
 * a Form and writes the bound values back, one name=value a line.
 */
public class RpomExample {
	
	public static void main(String[] args) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Binding to the loopback address makes the server reachable from this machine only.
		connector.setHost("127.0.0.1");
		// The first argument, if given, is the port; otherwise the port is 8080. A non-numeric
		// argument ends main with a NumberFormatException.
		connector.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.addConnector(connector);
		
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(FormServlet.class, "/*");
		server.setHandler(context);
		server.start();
		// join blocks main until the server stops, which keeps the process alive.
		server.join();
	}
	
	public static class FormServlet extends HttpServlet {
		
		private static final long serialVersionUID = 1L;
		
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) 
				throws ServletException, IOException {
			// A new Form is made for each request, since one servlet instance serves requests
			// concurrently.
			Form form = new Form();
			try {
				new Rpom().readParams(request, form);
			} catch (RpomException e) {
				// Wrapping the error in ServletException lets the container report the binding
				// failure as a server error.
				throw new ServletException(e);
			}
			
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.println("name=" + form.getName());
			out.println("age=" + form.getAge());
			out.println("email=" + form.getEmail());
			out.println("nums=" + Arrays.toString(form.getNums()));
			out.println("address_city=" + form.getAddress().getCity());
			out.println("address_zip=" + form.getAddress().getZip());
			// The list prints through each Item's toString, as "name xqty".
			out.println("items=" + form.getItems());
		}
		
		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) 
				throws ServletException, IOException {
			// POST takes the same path, so form-encoded bodies bind the same way as query strings.
			doGet(request, response);
		}
	}
	
	public static class Form {
		
		@RequestParam
		private String name;
		
		@RequestParam
		private int age;
		
		@RequestParam(param = "mail")
		private String email;
		
		@RequestParam
		private Integer[] nums;
		
		@RequestParam
		private Address address;
		
		/**
		 * ListType makes items0_name, items0_qty and the like build Item objects, one per index.
		 */
		@RequestParam(ListType = Item.class)
		private List<Item> items;
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public int getAge() {
			return age;
		}
		
		public void setAge(int age) {
			this.age = age;
		}
		
		public String getEmail() {
			return email;
		}
		
		public void setEmail(String email) {
			this.email = email;
		}
		
		public Integer[] getNums() {
			return nums;
		}
		
		public void setNums(Integer[] nums) {
			this.nums = nums;
		}
		
		public Address getAddress() {
			return address;
		}
		
		public void setAddress(Address address) {
			this.address = address;
		}
		
		public List<Item> getItems() {
			return items;
		}
		
		public void setItems(List<Item> items) {
			this.items = items;
		}
	}
	
	public static class Address {
		
		@RequestParam
		private String city;
		
		@RequestParam
		private String zip;
		
		public String getCity() {
			return city;
		}
		
		public void setCity(String city) {
			this.city = city;
		}
		
		public String getZip() {
			return zip;
		}
		
		public void setZip(String zip) {
			this.zip = zip;
		}
	}
	
	public static class Item {
		
		@RequestParam
		private String name;
		
		@RequestParam
		private int qty;
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setQty(int qty) {
			this.qty = qty;
		}
		
		@Override
		public String toString() {
			return name + " x" + qty;
		}
	}
	
}
