package obratra.adfoc.us;

public class Base64 {
	
	/**
	 * Uses flags 0 and the platform default charset for getBytes.
	 */
	public static byte[] decode(String input) {
		return decode(input.getBytes(), 0);
	}
    public static byte[] decode(byte[] input, int flags) {
        return decode(input, 0, input.length, flags);
    }
    public static byte[] decode(byte[] input, int offset, int len, int flags) {
        // Allocate space for the most data the input could represent.
        // (It could contain less if it contains whitespace, etc.)
        Decoder decoder = new Decoder(flags, new byte[len*3/4]);
        // Throws IllegalArgumentException on malformed input.
        if (!decoder.process(input, offset, len, true)) {
            throw new IllegalArgumentException("bad base-64");
        }
        // Maybe we got lucky and allocated exactly enough output space.
        if (decoder.outputLength == decoder.output.length) {
            return decoder.output;
        }
        // Need to shorten the array, so allocate a new one of the
        // right size and copy.
        byte[] temp = new byte[decoder.outputLength];
        System.arraycopy(decoder.output, 0, temp, 0, decoder.outputLength);
        return temp;
    }
    
}
