/*
 * Changes the spongycastle padded buffered block cipher so that processBytes sends every completed
 * block through the cipher at once, rather than keeping the last full block buffered.
 * getUpdateOutputSize is overridden to match, and processBytes uses it to check the output buffer
 * before writing anything.
 */
package com.lornera.android.secure;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.OutputLengthException;
import org.spongycastle.crypto.paddings.BlockCipherPadding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;

public class RhombusPaddedBufferedBlockCipher extends PaddedBufferedBlockCipher {
    public RhombusPaddedBufferedBlockCipher(BlockCipher cipher, BlockCipherPadding padding) {
        super(cipher, padding);
    }

    /**
     * processBytes writes every whole block at once, the last one too, so all of them count.
     */
    @Override
    public int getUpdateOutputSize(int len) {
        // With a block size of 16, 5 bytes buffered and len 30, total is 35 and the output size is
        // 32.
        int total = len + bufOff;
        return total - total % getBlockSize();
    }

    @Override
    public int processBytes(
            byte[]  in,
            int     inOff,
            int     len,
            byte[]  out,
            int     outOff)
            throws DataLengthException, IllegalStateException
    {
        if (len < 0) {
            throw new IllegalArgumentException("Can't have a negative input length!");
        }

        int blockSize = getBlockSize();
        int length = getUpdateOutputSize(len);

        if (length > 0) {
            if ((outOff + length) > out.length)
            {
                throw new OutputLengthException("output buffer too short");
            }
        }

        int resultLen = 0;
        // gapLen is the number of bytes that completes the buffered block. With bufOff 5 and a
        // 16-byte block, 11 bytes are copied in and the block is encrypted from buf.
        int gapLen = buf.length - bufOff;
        // Full blocks are processed immediately instead of holding back the last one
        if (len >= gapLen) {
            System.arraycopy(in, inOff, buf, bufOff, gapLen);

            resultLen += cipher.processBlock(buf, 0, out, outOff);

            bufOff = 0;
            len -= gapLen;
            inOff += gapLen;

            // The remaining whole blocks are encrypted straight from in, each written right after
            // the previous output.
            while (len >= buf.length)
            {
                resultLen += cipher.processBlock(in, inOff, out, outOff + resultLen);

                len -= blockSize;
                inOff += blockSize;
            }
        }

        // Buffer the remaining partial block
        System.arraycopy(in, inOff, buf, bufOff, len);

        // After this, bufOff always stays below the block size.
        bufOff += len;

        return resultLen;
    }
}
