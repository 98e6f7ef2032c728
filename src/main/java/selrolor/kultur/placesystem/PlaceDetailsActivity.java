/*
 * Declares an empty class with no fields or methods.
 */
package selrolor.kultur.placesystem;

public class PlaceDetailsActivity {}
