/*
 * Names a fixed set of screens, each holding a relative PHP page path.
 */
package mds.DragonLords.nowe;

public enum Ekran {
  ENTER("enter.php"),
  HOME("index.php"),
  KINGDOM("mykingdom.php"),
  CHAMPION("champion.php"),
  REALM("ranking.php"),
  ALLIANCE("alliance.php");

  public final String path;

  Ekran(String path) {
    this.path = path;
  }
}
