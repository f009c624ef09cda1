package misc;

/** a time of day, held as the seconds since midnight */
public class Timestamp
{
  private int secondsSinceMidnight;

  public Timestamp(int secondsSinceMidnight)
  {
    this.secondsSinceMidnight = secondsSinceMidnight;
  }

  public int getSecondsSinceMidnight()
  {
    return secondsSinceMidnight;
  }

  /** e.g. 85725 seconds give 23:48:45 */
  @Override
  public String toString()
  {
    return String.format("%02d:%02d:%02d", secondsSinceMidnight / 3600, (secondsSinceMidnight / 60) % 60,
            secondsSinceMidnight % 60);
  }
}
