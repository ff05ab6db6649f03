/*
 * Stand-in for the remote geocoder's Java client address type: an address to geocode and, in a
 * reply, one match with its coordinates and match code.
 */
package oracle.spatial.geocoder.client;

public class GeocoderAddress {
	private String houseNumber, street, city, region, postalCode, country;
	private double longitude, latitude;
	private int matchCode;

	public GeocoderAddress() {
	}

	public GeocoderAddress(String houseNumber, String street, String city, String region, String postalCode,
			String country) {
		this.houseNumber = houseNumber;
		this.street = street;
		this.city = city;
		this.region = region;
		this.postalCode = postalCode;
		this.country = country;
	}

	public String getHouseNumber() { return houseNumber; }
	public String getStreet() { return street; }
	public String getCity() { return city; }
	public String getRegion() { return region; }
	public String getPostalCode() { return postalCode; }
	public String getCountry() { return country; }
	public int getMatchCode() { return matchCode; }

	void setMatch(double longitude, double latitude, int matchCode) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.matchCode = matchCode;
	}

	@Override
	public String toString() {
		return houseNumber + " " + street + ", " + city + ", " + region + " " + postalCode + ", " + country
				+ " (" + longitude + ", " + latitude + ", match code " + matchCode + ")";
	}
}
