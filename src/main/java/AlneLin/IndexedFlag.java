/*
 * Pairs an integer value with a boolean flag that starts false.
 */
package AlneLin;

class IndexedFlag
{
  int value;
  boolean flag = false;
  IndexedFlag(int value)
  {
    this.value = value;
  }
}
