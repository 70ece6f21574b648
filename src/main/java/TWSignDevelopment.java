import java.io.FileInputStream;
import java.io.FileOutputStream;

/* class definitions */
public class TWSignDevelopment {

  public static void main(String args[]) {
    System.out.println("TWSignDevelopment Signing Utility");
    System.out.println("  version   0.41 (development)");
    System.out.println("  Copyright 2003 Pat Sample\n");

    // validate the arguments are good
    if (args.length != 2 && args.length != 3) {
      System.err.println("USAGE:\n  java -cp twsign.jar TWSignDevelopment keyname application.prc {DEBUG = 0:1}\n");
      return;
    }

    // grab the file names
    String prc = args[1];
    String key = args[0];

    if (args.length == 3)
      TWSign.DEBUG_MODE = Integer.parseInt(args[2]);

    try {
      // now we MUST open the prc file (stream)
      FileInputStream fsimage = new FileInputStream(prc);

      // read in the prc file
      byte[] image = new byte[fsimage.available()];
      fsimage.read(image);

      // close the prc file
      fsimage.close();
      fsimage = null;


      // now we MUST open the key file (stream)
      FileInputStream fskey   = new FileInputStream(key+".prv");

      // read in the key
      byte[] keyval = new byte[fskey.available()];
      fskey.read(keyval);

      // close the key file
      fskey.close();
      fskey  = null;

      TWPrc twPRC = new TWPrc(image);

      // clean signature resources
      twPRC.remResource("TSIG", TWSign.TSIG_APP_SIGNATURE);
      twPRC.remResource("TSIG", TWSign.TSIG_PURCHASE_INFO);
      twPRC.remResource("TSIG", TWSign.TSIG_HW_LOCK_SIGNATURE);

      // now apply the signature
      twPRC.addResource("TSIG", TWSign.TSIG_APP_SIGNATURE, 
                      TWSign.appSignature(keyval,twPRC.image()));

      image = twPRC.image();

      // write the output to the new file (from the stream)
      FileOutputStream fos = new FileOutputStream(prc);
      fos.write(image);
      fos.close();
    }
    catch (Exception ex) {
      System.out.println("ERROR:");
      System.out.println(ex.getMessage());
      ex.printStackTrace();
    }
  }
}

// ---------------=================-------------------------------------------
// end of file
// ---------------=================-------------------------------------------
