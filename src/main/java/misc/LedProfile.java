package misc;

import java.awt.Color;
import java.awt.Polygon;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** this is really just a data container for a full led profile,
 * e.g. red-point-list, green-point-list, blue-point-list, and white-point-list
 */
public class LedProfile
{
  private String name = null;

  // 128 timestamps, 675 seconds apart, covering a full day
  private Timestamp[] timestamps = new Timestamp[128];
  public static final int TIMESTAMPS_MAX = 128;

  public static final int NO_VALUE = -1;
  // the max value of a channel is 0xFFFF (=65535)
  public static final int MAX_VALUE = 0xFFFF;
  public static final int NUM_CHANNELS = 4;

  public static final int INDEX_RED = 0;
  public static final int INDEX_GREEN = 1;
  public static final int INDEX_BLUE = 2;
  public static final int INDEX_WHITE = 3;

  // this does not really belong here...
  private static Color[] colors = new Color[NUM_CHANNELS];

  // drawn values which are close to 0 (or close to the maximum)
  // are set to exactly 0 (or the maximum)
  private static final int borderThreshold = 1000;

  private int[][] values = new int[NUM_CHANNELS][TIMESTAMPS_MAX];


  private int[][] binaryValues = new int[NUM_CHANNELS][TIMESTAMPS_MAX];

  private boolean hasValidBinaryValues;

  public boolean isSavingPossible()
  {
    return hasValidBinaryValues;
  }

  /** constructor to be called if a new profile is to be created from scratch */
  public LedProfile(String name)
  {
    this.name = name;
    init_values();
    LedriseLogger.log.info("New profile created, name =" + name);
  }



  /** constructor to be called if a profile is to be loaded from file */
  public LedProfile(File file)
  {
    if (!loadProfile(file))
    {
      LedriseLogger.log.info("ERROR creating led profile");
    }
    else
    {
      LedriseLogger.log.info("New  profile loaded, name = " + getName() + ", values=" + this.toString());
    }
  }


  private void init_values()
  {
    // The colors array is static, so every profile shares it.
    colors[INDEX_RED] = Color.red;
    colors[INDEX_GREEN] = Color.green;
    colors[INDEX_BLUE] = Color.blue;
    colors[INDEX_WHITE] = Color.white;


    /** default value is 0 */
    int defaultValue = 0;
    // Every entry starts unset except the first and last of each channel, which start at 0.
    for (int channel = 0; channel < NUM_CHANNELS; channel++)
    {
      for (int i = 0; i < TIMESTAMPS_MAX; i++)
      {
        values[channel][i] = NO_VALUE;
        binaryValues[channel][i] = 0;
      }
      values[channel][0] = defaultValue;
      values[channel][TIMESTAMPS_MAX - 1] = defaultValue;
    }
    hasValidBinaryValues = false;

    // 675 = 128th of the 86400 seconds of a day
    int cur_secs = 0;
    // 128 * 675 = 86400; the last timestamp is 127 * 675 = 85725 s.
    for (int i = 0; i < TIMESTAMPS_MAX; i++)
    {
      timestamps[i] = new Timestamp(cur_secs);
      cur_secs += 675;
    }
  }


  public void setValue(int channel, int timeStampIndex, int value)
  {
    // Values are clamped to NO_VALUE..MAX_VALUE and the index to 0..127; the channel is not
    // checked and must be 0..3.
    if (value > MAX_VALUE)
    {
      value = MAX_VALUE;
    }

    if (value < NO_VALUE)
    {
      value = NO_VALUE;
    }

    if (timeStampIndex < 0)
    {
      timeStampIndex = 0;
    }
    if (timeStampIndex >= TIMESTAMPS_MAX)
    {
      timeStampIndex = TIMESTAMPS_MAX - 1;
    }
    // this only serves the GUI for displaying nothing if nothing is set,
    // it is no protection for final profile values that are below a certain hex-value
    values[channel][timeStampIndex] = value;
  }


  public int getValue(int channelIndex, int timeStampIndex)
  {
    // Out-of-range indices read as NO_VALUE instead of throwing.
    if ((timeStampIndex < 0) || (timeStampIndex >= TIMESTAMPS_MAX)
            || (channelIndex < 0) || (channelIndex >= NUM_CHANNELS))
    {
      return NO_VALUE;
    }
    return values[channelIndex][timeStampIndex];
  }


  public Color getColor(int channel)
  {
    return colors[channel];
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    LedriseLogger.log.info("Name of profile" + this.name + " is set to '" + name + "'.");
    this.name = name;
  }

  /** loads this profile from a file,
   * the profile data starts after a line ProfileData, with the
   * profile name in the following line
   * true means success, false means error
   */
  public boolean loadProfile(File file)
  {
    // we first set this to -2, if we have found the ProfileData line,
    // we set it to -1, so we know we are waiting for the profile name
    // then that is incremented, so we expect the Channel0 data, etc...
    int state = -2;
    LedriseLogger.log.debug("Now trying to load Profile file " + file.getAbsolutePath());
    // Resets everything first, so channels missing from the file keep NO_VALUE except their first
    // and last entries, and binary values are not restored.
    init_values();
    try (BufferedReader reader = new BufferedReader(new FileReader(file.getAbsolutePath())))
    {
      // Everything before the ProfileData line, such as the binary block written by saveProfile,
      // is skipped.
      while (reader.ready())
      {
        String line = reader.readLine();
        // first, jump the profile data header
        if ((state == -2) && (line.equalsIgnoreCase("ProfileData")))
        {
          LedriseLogger.log.debug("ProfileData found in file");
          state = -1;
          continue;
        }
        // second, read the profile name
        if (state == -1)
        {
          LedriseLogger.log.debug("Found name" + line.trim());
          setName(line.trim());
          state++;
          continue;
        }
        // from third line on, we have channel-data
        if (state >= 0)
        {
          LedriseLogger.log.debug("Found Channel" + state + "-data:" + line);
          // Each line holds "index:value" pairs separated by commas; the trailing comma written by
          // saveProfile gives no extra entry, because split drops trailing empty strings. An empty
          // line is a channel with no values.
          String entries[] = line.isEmpty() ? new String[0] : line.split(",");
          for (String timestamp_data : entries)
          {
            String item[] = timestamp_data.split(":", 2);
            int timestamp_int = Integer.parseInt(item[0]);
            int value = Integer.parseInt(item[1]);
            LedriseLogger.log.debug("Found Channel" + state + "-data for ts " + timestamp_int + ": " + value);
            // state doubles as the channel index, 0..3.
            setValue(state, timestamp_int, value);
          }
          // set the next channel ...
          state++;
        }
      } // while reader.ready..
    }
    catch (IOException | RuntimeException ex)
    {
      LedriseLogger.log.error("ERROR importing binary profile data from file " + file.getAbsolutePath() + ":" + ex.toString());
      return false;
    }
    return true;
  }


  /**
   * saves the profile as binary data, followed by the profile data as text
   *
   * @param file
   * @return true if successful, false if problems were encountered
   */
  public boolean saveProfile(File file)
  {
    LedriseLogger.log.debug("Now trying to save Profile '" + name + "' to file " + file.getAbsolutePath());
    try
    {
      ByteBuffer bb = exportBinaryData();
      FileOutputStream fs = new FileOutputStream(file);
      fs.write(bb.array());
      fs.close();
      // Opened in append mode so the text follows the binary block; the leading newline puts
      // ProfileData on a line of its own.
      FileWriter fw = new FileWriter(file.getAbsoluteFile(), true);
      fw.append("\nProfileData\n");
      fw.append(name);
      fw.append("\n");
      for (int color = 0; color < NUM_CHANNELS; color++)
      {
        for (int ts = 0; ts < TIMESTAMPS_MAX; ts++)
        {
          // Unset entries are not written, and loading restores them as NO_VALUE.
          if (values[color][ts] != NO_VALUE)
          {
            fw.append(Integer.toString(ts));
            fw.append(':');
            fw.append(Integer.toString(values[color][ts]));
            fw.append(',');
          }
        }
        fw.append("\n");
      }

      fw.close();

    }
    catch (Exception ex)
    {
      LedriseLogger.log.error("Error saving profile '" + name + "' to file " + file.getAbsolutePath() + " : " + ex.toString());
      return false;
    }

    LedriseLogger.log.info("Successfully saved profile '" + name + "' to file " + file.getAbsolutePath());
    return true;
  }


  /**
   * Keeps the low 8 bits of a value in 0..255 in a signed byte, e.g. 200 becomes -56, which has
   * the same bit pattern.
   */
  public byte toUnsignedByte(int intVal)
  {
    byte byteVal;
    if (intVal > 127)
    {
      byteVal = (byte) (intVal - 256);
    }
    else
    {
      byteVal = (byte) intVal;
    }
    return (byteVal);
  }


  public ByteBuffer exportBinaryData()
  {
    // Binary layout is 8 name bytes followed by 128 records of 10 bytes (a 2-byte timestamp and
    // four 2-byte channel values), so 8 + 128 * 10 = 1288.
    ByteBuffer binaryData = ByteBuffer.allocate(1288);
    binaryData.order(ByteOrder.LITTLE_ENDIAN);
    char cName[] =  new char[8];

    if (name != null)
    {
      // fill with zeros..
      char temp[] = name.toCharArray();
      // Names longer than 8 chars are truncated and shorter ones padded with 0, and each char
      // keeps only its low 8 bits.
      for (byte i = 0; i < 8; i++)
      {
        if (i < temp.length)
        {
          cName[i] = temp[i];
        }
        else
        {
          cName[i] = 0;
        }
      }
    }
    else
    {
      cName = "USER    ".toCharArray();
    }

    for (int i = 0; i < 8; i++)
    {
      binaryData.put((byte) cName[i]);
    }

    // Byte order only affects multi-byte puts; every value below is written byte by byte, high
    // byte first.
    binaryData.order(ByteOrder.BIG_ENDIAN);
    for (int i = 0; i < TIMESTAMPS_MAX; i++)
    {
      // Seconds are halved so a full day fits in 16 bits, e.g. the last timestamp 85725 s becomes
      // 42862, written as 167 and 110.
      int current_timestamp = timestamps[i].getSecondsSinceMidnight() / 2;
      byte tbyte = toUnsignedByte((current_timestamp / 256) % 256);
      binaryData.put(tbyte);
      tbyte = toUnsignedByte(current_timestamp % 256);
      binaryData.put(tbyte);

      // clamp the channel values to 0..MAX_VALUE
      if (binaryValues[INDEX_RED][i] < 0)
      {
        binaryValues[INDEX_RED][i] = 0;
      }
      else if (binaryValues[INDEX_RED][i] > MAX_VALUE)
      {
        binaryValues[INDEX_RED][i] = MAX_VALUE;
      }
      tbyte = toUnsignedByte((binaryValues[INDEX_RED][i] / 256) % 256);
      binaryData.put(tbyte);
      tbyte = toUnsignedByte(binaryValues[INDEX_RED][i] % 256);
      binaryData.put(tbyte);
      if (binaryValues[INDEX_GREEN][i] < 0)
      {
        binaryValues[INDEX_GREEN][i] = 0;
      }
      else if (binaryValues[INDEX_GREEN][i] > MAX_VALUE)
      {
        binaryValues[INDEX_GREEN][i] = MAX_VALUE;
      }
      tbyte = toUnsignedByte((binaryValues[INDEX_GREEN][i] / 256) % 256);
      binaryData.put(tbyte);
      tbyte = toUnsignedByte(binaryValues[INDEX_GREEN][i] % 256);
      binaryData.put(tbyte);
      if (binaryValues[INDEX_BLUE][i] < 0)
      {
        binaryValues[INDEX_BLUE][i] = 0;
      }
      else if (binaryValues[INDEX_BLUE][i] > MAX_VALUE)
      {
        binaryValues[INDEX_BLUE][i] = MAX_VALUE;
      }
      tbyte = toUnsignedByte((binaryValues[INDEX_BLUE][i] / 256) % 256);
      binaryData.put(tbyte);
      tbyte = toUnsignedByte(binaryValues[INDEX_BLUE][i] % 256);
      binaryData.put(tbyte);
      if (binaryValues[INDEX_WHITE][i] < 0)
      {
        binaryValues[INDEX_WHITE][i] = 0;
      }
      else if (binaryValues[INDEX_WHITE][i] > MAX_VALUE)
      {
        binaryValues[INDEX_WHITE][i] = MAX_VALUE;
      }
      tbyte = toUnsignedByte((binaryValues[INDEX_WHITE][i] / 256) % 256);
      binaryData.put(tbyte);
      tbyte = toUnsignedByte(binaryValues[INDEX_WHITE][i] % 256);
      binaryData.put(tbyte);

      LedriseLogger.log.info(i + "-TS: " + current_timestamp + " (" + timestamps[i].toString() + "), R" + binaryValues[INDEX_RED][i] + ", G" + binaryValues[INDEX_GREEN][i] + ", B" + binaryValues[INDEX_BLUE][i] + ", W" + binaryValues[INDEX_WHITE][i]);
    }
    // return to little endian for good measure....
    binaryData.order(ByteOrder.LITTLE_ENDIAN);
    // The buffer position is left at its end, so readers use array() or absolute gets.
    return binaryData;
  }

  /** combines a high and a low byte into an unsigned 16-bit value,
   * since java bytes are signed and -1 has to become +255
   */
  public int toUnsignedInt(byte hbyte, byte lbyte)
  {
    int result = 0;
    if (hbyte < 0)
    {
      result = 256 + hbyte;
    }
    else
    {
      result = hbyte;
    }

    // E.g. bytes -1 and 16 give (255 << 8) + 16 = 65296.
    result = (result << 8); // move up the MSB

    if (lbyte < 0)
    {
      result = result + (256 + lbyte);
    }
    else
    {
      result += lbyte;
    }

    return result;
  }

  /** use this as you would use load_profile,
   * writes to the memory value of the object! */
  public boolean importBinaryData(ByteBuffer binaryData)
  {
    char cName[] = new char[8];
    for (int i = 0; i < 8; i++)
    {
      cName[i] = (char) binaryData.get(i);
    }
    // The name always has 8 chars, including any zero padding.
    name = new String(cName);
    LedriseLogger.log.info("Name read from file: " + name);

    // Absolute gets are used, so the buffer's position does not matter; records are read until the
    // limit, 10 bytes each.
    int currentIndex = 8;
    int i = 0;
    while (currentIndex < binaryData.limit())
    {
      int current_timestamp = toUnsignedInt(binaryData.get(currentIndex++), binaryData.get(currentIndex++));
      // timestamps are stored in units of two seconds
      timestamps[i] = new Timestamp(current_timestamp * 2);

      binaryValues[INDEX_RED][i] = toUnsignedInt(binaryData.get(currentIndex++), binaryData.get(currentIndex++));
      binaryValues[INDEX_GREEN][i] = toUnsignedInt(binaryData.get(currentIndex++), binaryData.get(currentIndex++));
      binaryValues[INDEX_BLUE][i] = toUnsignedInt(binaryData.get(currentIndex++), binaryData.get(currentIndex++));
      binaryValues[INDEX_WHITE][i] = toUnsignedInt(binaryData.get(currentIndex++), binaryData.get(currentIndex++));
      LedriseLogger.log.info("LOAD: " + i + "-TS: " + current_timestamp + " (" + timestamps[i].toString() + "), R" + binaryValues[INDEX_RED][i] + ", G" + binaryValues[INDEX_GREEN][i] + ", B" + binaryValues[INDEX_BLUE][i] + ", W" + binaryValues[INDEX_WHITE][i]);
      i++;
    }
    // Succeeds only if exactly 128 records were read; binaryValues is filled but
    // hasValidBinaryValues is not set here.
    if (i == TIMESTAMPS_MAX)
    {
      return true;
    }
    return false;
  }


  @Override
  public String toString()
  {
    String ret = "Profile name: " + name + "\n";
    // Only timestamps where at least one channel is set are listed.
    for (int i = 0; i < TIMESTAMPS_MAX; i++)
    {
      if ((values[INDEX_RED][i] != NO_VALUE) || (values[INDEX_GREEN][i] != NO_VALUE)
              || (values[INDEX_BLUE][i] != NO_VALUE) || (values[INDEX_WHITE][i] != NO_VALUE))
      ret += "timestamp " + i + ": R=" + values[INDEX_RED][i] + ",G=" + values[INDEX_GREEN][i] + ",B=" + values[INDEX_BLUE][i] + ",W="
              + values[INDEX_WHITE][i] + ".\n";
    }
    return ret;
  }


  /** converts a drawn polygon into binary values for the given channel,
   * timestamps between the drawn points are filled in from their neighbours
   */
  public void computeBinaryValues(int channel, int width, int height, Polygon p)
  {
    // NO_VALUE in drawnValues marks timestamps that have no drawn value,
    // as opposed to a value that is explicitly 0

    // first check if anything has been drawn
    if ((p == null) || (p.npoints < 5))
    {
      // A polygon with fewer than 5 points counts as nothing drawn; this clears the flag for all
      // channels, not just this one.
      hasValidBinaryValues = false;
      return;
    }

    int[] drawnValues = new int[TIMESTAMPS_MAX];
    for (int i = 0; i < TIMESTAMPS_MAX; i++)
    {
      drawnValues[i] = NO_VALUE;
    }
    for (int n = 0; n < p.npoints; n++)
    {
      int xCord = p.xpoints[n];
      int yCord = p.ypoints[n];

      // we have to scale this depending on the size of the panel
      float x_ratio = (float) xCord / width;
      // E.g. width 640 and x 320 give 0.5 * 128 = timestamp index 64.
      int tsIndex = ((int) (x_ratio * TIMESTAMPS_MAX));
      if (tsIndex < 0)
      {
        tsIndex = 0;
      }
      if (tsIndex >= TIMESTAMPS_MAX)
      {
        tsIndex = TIMESTAMPS_MAX - 1;
      }
      // in java, y 0 begins at the TOP, so we need to compute the height-ratio from bottom
      float y_ratio = 1.0f - (float) yCord / height;
      // E.g. height 400 and y 100 give 0.75 * 65535 = 49151.
      int value = (int) (y_ratio * MAX_VALUE);
      // Values above 64535 snap to 65535 and values below 1000 snap to 0.
      if (value > (MAX_VALUE - borderThreshold))
      {
        value = MAX_VALUE;
      }
      if (value < borderThreshold)
      {
        value = 0;
      }
      binaryValues[channel][tsIndex] = value;
      drawnValues[tsIndex] = value;

    }

    // fill the empty values
    for (int tsIndex = 0; tsIndex < TIMESTAMPS_MAX; tsIndex++)
    {
      if (drawnValues[tsIndex] == NO_VALUE)
      {
        // find last index with value
        int lastPointValue = 0;
        int lastPointDistance = 0;
        int nextPointValue = 0;
        int nextPointDistance = 0;

        // The search starts at tsIndex, which holds NO_VALUE, so the first match lies before it; if
        // none is found, value and distance stay 0.
        for (int index = tsIndex; index >= 0; index--)
        {
          if (drawnValues[index] > NO_VALUE)
          {
            lastPointValue = drawnValues[index];
            lastPointDistance = tsIndex - index;
            break;
          }
        }
        for (int index = tsIndex; index < TIMESTAMPS_MAX; index++)
        {
          if (drawnValues[index] > NO_VALUE)
          {
            nextPointValue = drawnValues[index];
            nextPointDistance = index - tsIndex;
            break;
          }
        }

        int myValue = (int) (((float) (lastPointValue * nextPointDistance + nextPointValue * lastPointDistance))
                / (lastPointDistance + nextPointDistance));
        // The last timestamp copies index 0, which is already final because indices are filled in
        // ascending order, so the day wraps round to its start.
        if (tsIndex == TIMESTAMPS_MAX - 1)
        {
          myValue = binaryValues[channel][0];
        }
        if (myValue > (MAX_VALUE - borderThreshold))
        {
          myValue = MAX_VALUE;
        }
        if (myValue < borderThreshold)
        {
          myValue = 0;
        }

        binaryValues[channel][tsIndex] = myValue;
      }
    }
    // Only a successful computation makes saving possible, see isSavingPossible.
    hasValidBinaryValues = true;
  }
}
