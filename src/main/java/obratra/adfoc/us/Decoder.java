/*
 * A Base64Coder whose process call keeps the caller's output buffer, ignores the flags and the
 * input, sets outputLength to zero and returns true.
 */
package obratra.adfoc.us;

/**
 * Stand-in for the decoder that Base64 hands its input to. The author's hidden strings stay
 * hidden: this decodes nothing, so every input yields empty output.
 */
class Decoder extends Base64Coder
{
    Decoder(int flags, byte[] output)
    {
        this.output = output;
    }

    boolean process(byte[] input, int offset, int len, boolean finish)
    {
        outputLength = 0;
        return true;
    }
}
