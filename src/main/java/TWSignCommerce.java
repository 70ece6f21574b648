import java.io.FileInputStream;
import java.io.FileOutputStream;

/* class definitions */
public class TWSignCommerce {

  public static void main(String args[]) {
    System.out.println("TWSignCommerce Signing Utility");
    System.out.println("  version   0.41 (development)");
    System.out.println("  Copyright 2003 Pat Sample\n");

    // validate the arguments are good
    if (args.length != 4 && args.length != 5) {
      System.err.println("USAGE:\n  java -cp twsign.jar TWSignCommerce buy.nfo lock.hw keyname application.prc {DEBUG = 0:1}\n");
      return;
    }

    // grab the file names
    String prcf   = args[3];
    String keyf   = args[2];
    String lockf  = args[1];
    String buyf   = args[0];

    if (args.length == 5)
      TWSign.DEBUG_MODE = Integer.parseInt(args[4]);

    try {
      // now we MUST open the prc file (stream)
      FileInputStream fsimage = new FileInputStream(prcf);

      // read in the application
      byte[] prcImage = new byte[fsimage.available()];
      fsimage.read(prcImage);

      // close the application prc file
      fsimage.close();
      fsimage = null;


      // now we MUST open the keyf file (stream)
      fsimage = new FileInputStream(keyf+".prv");

      // read in the key file
      byte[] keyfImage = new byte[fsimage.available()];
      fsimage.read(keyfImage);

      // close the key file
      fsimage.close();
      fsimage = null;


      // now we MUST open the hw lock file (stream)
      fsimage = new FileInputStream(lockf);

      // read in the hw lock file
      byte[] lockfImage = new byte[fsimage.available()];
      fsimage.read(lockfImage);

      // close the hw lock file
      fsimage.close();
      fsimage = null;


      // now we MUST open the buy file (stream)
      fsimage = new FileInputStream(buyf);

      // read in the buy file
      byte[] buyfImage = new byte[fsimage.available()];
      fsimage.read(buyfImage);

      // close the buy file
      fsimage.close();
      fsimage = null;

      TWPrc twPRC = new TWPrc(prcImage);

      // remove existing signature resources
      twPRC.remResource("TSIG", TWSign.TSIG_PURCHASE_INFO);
      twPRC.remResource("TSIG", TWSign.TSIG_HW_LOCK_SIGNATURE);

      // add the purchase info into the resource
      twPRC.addResource("TSIG", TWSign.TSIG_PURCHASE_INFO, buyfImage);

      // now some checking
      byte[] appSignature = null;

      // is an TSIG app signature available?
      if ((appSignature = twPRC.getResource("TSIG", TWSign.TSIG_APP_SIGNATURE)) == null)
        throw new Exception("TwSignCommerce: missing TSIG_APP_SIG - aborting");

      // the application signature is here .. hashing routine
      byte[] lckSignature = TWSign.lckSignature(keyfImage,buyfImage,lockfImage,appSignature);

      twPRC.addResource("TSIG", TWSign.TSIG_HW_LOCK_SIGNATURE, lckSignature);

      // grab the new image from the library
      prcImage = twPRC.image();

      // write the output to the new file (from the stream)
      FileOutputStream fos = new FileOutputStream(prcf);
      fos.write(prcImage);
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
