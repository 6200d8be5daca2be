/*
 * Lists fixed network hosts, each with an address string and a device type label. findByIp scans
 * the values in order and returns the first exact, case-sensitive address match, or null for
 * unknown or null input.
 */
package ralrebex.com.common.util;

public enum Node {

	Modem("192.168.231.1", "Modem"),

	Cisco300("192.168.231.2", "Router"),
	CiscoKeller("192.168.231.3", "Router"),

	Nico("192.168.231.10", "PC"),
	Barbara("192.168.231.11", "Laptop"),
	Server("192.168.231.12", "Server"),
	Mini("192.168.231.13", "Laptop"),

	NicoTablet("192.168.231.20", "Tablet"),
	BarbaraTablet("192.168.231.21", "Tablet"),

	NicoPhone("192.168.231.30", "Phone"),
	BarbaraPhone("192.168.231.31", "Phone"),

	Cam1("192.168.231.40", "Camera"),
	Cam2("192.168.231.41", "Camera"),
	TV("192.168.231.50", "TV"),
	
	Printer("192.168.231.60", "Printer"),
	Airconditioner("192.168.231.70", "Klima"),
	Pump("192.168.231.80", "Pump"),
	Receiver("192.168.231.90", "Receiver"),
	
	RaspberryPi("192.168.231.100", "Raspberry"),

	Internet("www.google.com", "Internet");

	private final String ip;
	private final String type;

	Node(String ip, String type) {
		this.ip = ip;
		this.type = type;
	}

	/**
	 * Addresses should stay unique, because only the first matching constant is ever returned. The
	 * last entry holds a host name, so it matches only that exact string.
	 */
	public static Node findByIp(String ip) {
		for (Node node : values()) {
			if (node.ip.equals(ip)) {
				return node;
			}
		}
		return null;
	}

	public String getIp() {
		return ip;
	}

	public String getType() {
		return type;
	}
}
