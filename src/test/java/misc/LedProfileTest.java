/*
 * Checks LedProfile in three ways: saving to a file and loading it back, exporting and
 * re-importing the binary block, and filling slots from a polygon. Files go in a JUnit temporary
 * folder, and the private binaryValues array is read by reflection. sparseLine supplies the
 * polygon used by the last two tests.
 */
package misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Polygon;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LedProfileTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void savedProfileLoadsBackAfterItsBinaryBlock() throws Exception
  {
    LedProfile profile = new LedProfile("evening");
    profile.setValue(LedProfile.INDEX_RED, 10, 1234);
    profile.setValue(LedProfile.INDEX_WHITE, 64, LedProfile.MAX_VALUE);
    File file = folder.newFile("evening.lrp");
    assertTrue(profile.saveProfile(file));

    LedProfile loaded = new LedProfile(file);
    assertEquals("evening", loaded.getName());
    for (int channel = 0; channel < LedProfile.NUM_CHANNELS; channel++)
    {
      for (int slot = 0; slot < LedProfile.TIMESTAMPS_MAX; slot++)
      {
        assertEquals(profile.getValue(channel, slot), loaded.getValue(channel, slot));
      }
    }
    byte[] bytes = Files.readAllBytes(file.toPath());
    // The file starts with the name plus a NUL byte, and the text section "\nProfileData\n"
    // followed by the name starts at byte 1288, which is 8 + 128 * 10.
    assertEquals("evening\0", new String(bytes, 0, 8, StandardCharsets.US_ASCII));
    assertEquals("\nProfileData\nevening\n", new String(bytes, 1288, 21, StandardCharsets.US_ASCII));
  }

  @Test
  public void binaryExportImportsBackAndShortBufferFails() throws Exception
  {
    LedProfile source = new LedProfile("ABCDEFGH");
    source.computeBinaryValues(LedProfile.INDEX_BLUE, 128, 100, sparseLine());
    ByteBuffer data = source.exportBinaryData();

    LedProfile target = new LedProfile("other");
    assertTrue(target.importBinaryData(data));
    assertEquals("ABCDEFGH", target.getName());
    assertArrayEquals(data.array(), target.exportBinaryData().array());
    // A buffer of 8 + 127 * 10 bytes, one slot's worth short of that 1288-byte block, must be
    // refused.
    assertFalse(new LedProfile("short").importBinaryData(ByteBuffer.allocate(8 + 127 * 10)));
  }

  @Test
  public void slotsBetweenVerticesAreInterpolatedFromTheirNeighbours() throws Exception
  {
    LedProfile profile = new LedProfile("fill");
    profile.computeBinaryValues(LedProfile.INDEX_RED, 128, 100, sparseLine());
    Field field = LedProfile.class.getDeclaredField("binaryValues");
    field.setAccessible(true);
    int[] red = ((int[][]) field.get(profile))[LedProfile.INDEX_RED];
    // vertices every 4 slots, from 10% at slot 0 up to 50% at slot 16
    for (int slot = 1; slot < 16; slot++)
    {
      // y = 90 at height 100 is 10% up; each vertex 4 slots later is 10% higher, so each slot adds
      // 2.5%. For example, slot 6 expects 0.25 * MAX_VALUE.
      assertEquals("slot " + slot, LedProfile.MAX_VALUE * (0.1 + slot * 0.025), red[slot], 10);
    }
    // at width 16 the last vertex lies on the right edge and goes to the last slot
    profile.computeBinaryValues(LedProfile.INDEX_GREEN, 16, 100, sparseLine());
    // At width 16 the vertex at y = 50 maps to slot 127, at half of MAX_VALUE.
    assertEquals(LedProfile.MAX_VALUE / 2, ((int[][]) field.get(profile))[LedProfile.INDEX_GREEN][127], 1);
  }

  /** five vertices on a line, one every 4 slots at width 128 and height 100 */
  private static Polygon sparseLine()
  {
    return new Polygon(new int[] { 0, 4, 8, 12, 16 }, new int[] { 90, 80, 70, 60, 50 }, 5);
  }
}
