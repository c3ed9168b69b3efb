/*
 * Supplies fixed edition data: a license byte block cut from an embedded string after its '?'
 * marker, a one-character edition code, and a display name derived from that code.
 */
package telrifen;

public class EditionInfo {
  public static byte[] getLicenseBytes() {
    byte[] s2;
    String s1="poegjeteketedhesidomospomundetalexoshnadergodygjishtljeterseekehaktepaktennjekopjefalaskerkoandinosegentinok?315A4A3756414E585246344D3639343932330000000000000000000000000000000000000000000037365532354139470000504A574B56434E334B5A53440000                       ";
    int i=s1.indexOf("?")+1;
    // A space right after the marker means no license block, so null is returned. Otherwise 129
    // characters are copied and the last byte is forced to 0, giving a zero-terminated block.
    if (s1.charAt(i)==' ') return null;
    s2=s1.substring(i,i+129).getBytes();
   s2[128]=0;
   return s2;
  }
  public static byte getEditionCode() {
    return (byte)'J';
  }
  public static String getEditionName() { return (getEditionCode()=='J') ? "Desktop"
        : (getEditionCode()=='E') ? "Server" : ""; }
}
