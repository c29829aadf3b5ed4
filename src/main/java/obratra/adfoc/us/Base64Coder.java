/*
 * Carries a decoded byte buffer and how many of its bytes hold data.
 */
package obratra.adfoc.us;

abstract class Base64Coder
{
    public byte[] output;
    public int outputLength;
    
}
