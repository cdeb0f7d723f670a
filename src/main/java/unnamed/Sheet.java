package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One sprite sheet, read from /act/n(id).act. All numbers are big-endian; counts are unsigned
 * bytes, coordinates and sizes signed 16-bit values.
 * <pre>
 * width, height                     the sprite's box
 * layerCount, then per layer:       pieceCount, then per piece x, y, w, h (its source rectangle)
 * frameCount, then per frame:       partCount, then per part layer, piece, x, y, transform
 *                                   (layer, piece and transform are bytes), then the body box
 *                                   and the hit box (x, y, w, h each), then a byte 1 followed by
 *                                   the attack box, or 0 when the frame has none
 * sequenceCount, then per sequence: frameCount, then that many frame ids
 * </pre>
 */
public final class Sheet {
    public int width;
    public int height;
    public int[] pieceCounts;
    public HitBox[][] pieces;
    public AnimFrame[] frames;
    public AnimSequence[] sequences;

    public Sheet(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            width = in.readShort();
            height = in.readShort();
            pieceCounts = new int[in.readUnsignedByte()];
            pieces = new HitBox[pieceCounts.length][];
            for (int layer = 0; layer < pieces.length; ++layer) {
                pieceCounts[layer] = in.readUnsignedByte();
                pieces[layer] = new HitBox[pieceCounts[layer]];
                for (int k = 0; k < pieceCounts[layer]; ++k) {
                    pieces[layer][k] = readBox(in);
                }
            }
            frames = new AnimFrame[in.readUnsignedByte()];
            for (int f = 0; f < frames.length; ++f) {
                AnimFrame frame = frames[f] = new AnimFrame();
                frame.partCount = in.readUnsignedByte();
                frame.partLayers = new int[frame.partCount];
                frame.partIndices = new int[frame.partCount];
                frame.partX = new int[frame.partCount];
                frame.partY = new int[frame.partCount];
                frame.partTransforms = new int[frame.partCount];
                for (int p = 0; p < frame.partCount; ++p) {
                    frame.partLayers[p] = in.readUnsignedByte();
                    frame.partIndices[p] = in.readUnsignedByte();
                    frame.partX[p] = in.readShort();
                    frame.partY[p] = in.readShort();
                    frame.partTransforms[p] = in.readUnsignedByte();
                }
                frame.bodyBox = readBox(in);
                frame.hitBox = readBox(in);
                frame.hasAttackBox = in.readUnsignedByte() != 0;
                frame.attackBox = frame.hasAttackBox ? readBox(in) : new HitBox();
            }
            sequences = new AnimSequence[in.readUnsignedByte()];
            for (int s = 0; s < sequences.length; ++s) {
                AnimSequence sequence = sequences[s] = new AnimSequence();
                sequence.frameCount = in.readUnsignedByte();
                sequence.frameIds = new int[sequence.frameCount];
                for (int k = 0; k < sequence.frameCount; ++k) {
                    sequence.frameIds[k] = in.readUnsignedByte();
                }
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("bad sheet: " + ex);
        }
    }

    private static HitBox readBox(DataInputStream in) throws IOException {
        HitBox box = new HitBox();
        box.x = in.readShort();
        box.y = in.readShort();
        box.width = in.readShort();
        box.height = in.readShort();
        return box;
    }
}
