package oracle.ord.media.img;

/**
 * StringParser is used when parsing strings or command.
 */

public class StringParser
{
  private String data = null;
  private int currentPos = 0;

  /**
   * Constructs a StringParser object with data set to <code>s</code>.
   *
   * @param s the string to be parsed
   */

  public StringParser(String s)
  {
    data = s;
  }

  /**
   * The getData method returns the string to be parsed.
   *
   * @return data the string to be parsed
   */

  public String getData()
  {
    return data;
  }

  /**
   * The getCurrentPos method returns the position where parser is at the moment.
   *
   * @return currentPos the current parser position
   */

  public int getCurrentPos()
  {
    return currentPos;
  }

  /**
   * The currentChar method returns the char at the current position.
   *
   * @return the char at current position, or 0 if the position is past the end of data
   */

  public char currentChar()
  {
    if (currentPos >= data.length())
      return 0;
    return data.charAt(currentPos);
  }

  /**
   * Moves the parser position to next.
   *
   * @return this the current StringParser object
   */

  public StringParser skipChar()
  {
    currentPos++;
    return this;
  }

  /**
   * Used to determine if there are more tokens left.
   *
   * @return true is parser position is before the end of data
   */

  public boolean hasMoreTokens()
  {
    return (currentPos < data.length());
  }

  /**
   * The nextToken method returns the next token in the string. A space or a
   * comma is considered a delimiter. The parser is left at the delimiter that
   * ends the token; delimiters are not skipped.
   * 
   * @return the next token in the string
   * @exception ImgException if the string token could not be parsed correctly
   */

  public String nextToken() throws ImgException
  {
    return nextToken(" ,");
  }

  /**
   * The nextToken method returns the next token in the string. It uses the
   * delimiters specified in the parameter <code>delim</code>.
   * 
   * @param delim the delimiter(s)
   * @return the next token in the string <code>s</code>
   * @exception ImgException if the string token could not be parsed correctly
   */

  public String nextToken(String delim) throws ImgException
  {
    int startPos = currentPos;
    skipTo(delim);
    if (startPos == currentPos)
      throw new ImgException("Parse failure: no next token",
                             ImgException.PARSE_INTERNAL_FAILURE);

    int endPos = currentPos;
    return data.substring(startPos, endPos);
  }

  /**
   * The nextInteger method returns the next integer in the string data.
   * 
   * @return the next int value in the string
   * @exception ImgException if failed to parse the number
   */

  public int nextInteger() throws ImgException
  {
    return nextInteger(" ,");
  }

  /**
   * The nextInteger method returns the next integer in the string. The
   * parameter <code>delim</code> is not used; parsing stops at the first
   * character that is not a digit, sign or decimal point.
   * 
   * @param delim the delimiter(s)
   * @return the next int value in the string
   * @exception ImgException if failed to parse the number
   */

  public int nextInteger(String delim) throws ImgException
  {
    int startPos = currentPos;
    skip("1234567890.-+");
    if (currentPos == startPos)
      throw new ImgException("Parse failure: no next integer",
                             ImgException.PARSE_INTERNAL_FAILURE);

    if (data.substring(startPos, currentPos).indexOf('.') != -1)
      throw new ImgException(ImgException.TOKEN_FORMAT_ERROR);

    try
    {
      return Integer.parseInt(data.substring(startPos, currentPos));
    }
    catch (NumberFormatException e)
    {
      throw new ImgException("Parse failure: no next integer",
                            ImgException.PARSE_INTERNAL_FAILURE);
    }
  }

  /**
   * The nextLong method returns the next Long in the string data.
   * 
   * @return the next long value in the string
   * @exception ImgException if failed to parse the number
   */

  public long nextLong() throws ImgException
  {
    return nextLong(" ,");
  }
      
  /**
   * The nextLong method returns the next long in the string. The parameter
   * <code>delim</code> is not used; parsing stops at the first character that
   * is not a digit, sign or decimal point.
   * 
   * @param delim the delimiter(s)
   * @return the next long value in the string
   * @exception ImgException if failed to parse the number
   */

  public long nextLong(String delim) throws ImgException
  {
    int startPos = currentPos;
    skip("1234567890.-+");
    if (currentPos == startPos)
      throw new ImgException("Parse failure: no next long integer",
                             ImgException.PARSE_INTERNAL_FAILURE);

    if (data.substring(startPos, currentPos).indexOf('.') != -1)
      throw new ImgException(ImgException.TOKEN_FORMAT_ERROR);

    try
    {
      return Long.parseLong(data.substring(startPos, currentPos));
    }
    catch (NumberFormatException e)
    {
      throw new ImgException("Parse failure: no next long integer",
                             ImgException.PARSE_INTERNAL_FAILURE);
    }
  }
      
  /**
   * The nextFloat method returns the next float in the string data.
   * 
   * @return the next float value in the string
   * @exception ImgException if failed to parse the number
   */

  public float nextFloat() throws ImgException
  {
    return nextFloat(" ,");
  }
      
  /**
   * The nextFloat method returns the next float in the string. The parameter
   * <code>delim</code> is not used; parsing stops at the first character that
   * is not a digit, sign or decimal point.
   * 
   * @param delim the delimiter(s)
   * @return the next float value in the string
   * @exception ImgException if failed to parse the number
   */

  public float nextFloat(String delim) throws ImgException
  {
    int startPos = currentPos;
    skip("1234567890.-+");
    if (currentPos == startPos)
      throw new ImgException("Parse failure: no next float",
                             ImgException.PARSE_INTERNAL_FAILURE);

    try
    {
      return Float.parseFloat(data.substring(startPos, currentPos));
    }
    catch (NumberFormatException e)
    {
      throw new ImgException("Parse failure: no next float",
                             ImgException.PARSE_INTERNAL_FAILURE);
    }
  }

  /**
   * The nextPattern method returns the index of the first pattern that matches
   * (ignoring case) at the current position and moves past it. An empty
   * pattern always matches.
   * 
   * @param pattern string array of the patterns
   * @return the int index of the pattern found
   * @exception ImgException if none of the patterns matched
   */

  public int nextPattern(String[] pattern) throws ImgException
  {
    for (int i = 0; i < pattern.length; i++)
    {
      if (pattern[i].length() == 0)
        return i;

      if (currentPos + pattern[i].length() > data.length())
          continue;

      if (data.substring(currentPos, currentPos + pattern[i].length()).equalsIgnoreCase(pattern[i]))
      {
        currentPos += pattern[i].length();
        return i;
      }
    }
    throw new ImgException("Parse failure: no next pattern",
                           ImgException.PARSE_INTERNAL_FAILURE);
  }
   
  /**
   * Moves the parser cursor passing all spaces.
   * 
   * @return the new this StringParser object
   */

  public StringParser skip()
  {
    return skip(" ");
  }

  /**
   * Moves the parser cursor past all following characters that are contained
   * in <code>sub</code>.
   * 
   * @param sub the characters to skip
   * @return the new this StringParser object
   */

  public StringParser skip(String sub)
  {
    while ((currentPos < data.length()) && (sub.indexOf(data.charAt(currentPos)) >= 0))
      currentPos++;

    return this;
  }

  /**
   * skip data from the current position until a character contained in
   * <code>sub</code> is reached.
   * 
   * @param sub the delimiter characters
   * @return the new this StringParser object
   */

  public StringParser skipTo(String sub)
  {
    while ((currentPos < data.length()) && (sub.indexOf(data.charAt(currentPos)) < 0))
      currentPos++;

    return this;
  }

  /**
   * The rewind method moves the parser position back for length <code>amt</code>.
   * 
   * @param amt the length to move
   * @exception ImgException if try to rewind position back beyond the beginning
   * of the string
   */

  public void rewind(int amt) throws ImgException
  {
    currentPos -= amt;
    if (currentPos < 0)
      throw new ImgException("Parse failure: rewind beyond the beginning of the string",
                              ImgException.PARSE_INTERNAL_FAILURE);
  }
}
