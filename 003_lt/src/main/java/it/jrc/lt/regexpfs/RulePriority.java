package it.jrc.lt.regexpfs;

/**
 * A named component with an integer priority and the line and column where the name starts in the
 * rule file.
 */
public class RulePriority
{
  /**
   * field that contains the name of the component
   */
  private String name;
  /**
   * field that contains the priority value
   */
  private int priority;
  /**
   * the line at which the name starts in the rule file
   */
  private int beginLine;
  /**
   * the column at which the name starts in the rule file
   */
  private int beginColumn;

  /**
   * It sets the line at which the name starts in the rule file
   *
   * @param line a line
   */
  public void setBeginLine(int line)
  {
    this.beginLine = line;
  }

  /**
   * It gets the line at which the name starts in the rule file
   *
   * @return the line at which the name starts in the rule file
   */
  public int getBeginLine()
  {
    return this.beginLine;
  }

  /**
   * It sets the column at which the name starts in the rule file
   *
   * @param column a column
   */
  public void setBeginColumn(int column)
  {
    this.beginColumn = column;
  }

  /**
   * It gets the column at which the name starts in the rule file
   *
   * @return the column at which the name starts in the rule file
   */
  public int getBeginColumn()
  {
    return this.beginColumn;
  }

  /**
   * It sets the value of the priority
   *
   * @param i the value of the priority
   */
  public void setPriority(int i)
  {
    priority = i;
  }

  /**
   * It sets the name of the component
   *
   * @param name the name of the component
   */
  public void setName(String name)
  {
    this.name = name != null ? new String(name) : null;
  }

  /**
   * It gets the name of the component
   *
   * @return the name of the component
   */
  public String getName()
  {
    return name;
  }

  /**
   * return the value of the priority
   *
   * @return value of the priority
   */
  public int getPriority()
  {
    return priority;
  }

  public RulePriority()
  {
    name = null;
    priority = 0;
  }

  /**
   * Copy constructor; every field is taken from p, so p must not be null.
   */
  public RulePriority(RulePriority p)
  {
    setBeginColumn(p.beginColumn);
    setBeginLine(p.beginLine);
    setName(p.name);
    setPriority(p.priority);
  }
}
