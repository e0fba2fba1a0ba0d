// Runs each job of the library once, with the client's strings made by the ClientBinding stand-in.
// java -cp target/classes example/Example.java KEYSTORE ALIAS PASSWORD "NAME||NUMBER||KEY" COMPUTER COUNTER MAC SERIAL
import java.security.Security;
import java.util.Vector;

import clientbinding.ClientBinding;
import com.ibm.misc.IBMJCE;
import com.icbc.inbs.security.ICBCComputerBind;
import com.icbc.inbs.security.ICBCMark;

public class Example {

    public static void main(String[] args) throws Exception {
        // The host's part: IBM's JDK installs IBMJCE, here it is registered by hand.
        Security.addProvider(new IBMJCE());

        ICBCComputerBind bind = new ICBCComputerBind(args[0], args[1], args[2].toCharArray());
        Vector customer = bind.bindComputer(ClientBinding.bd(args[0], args[1], args[2].toCharArray(), args[3]));
        System.out.println("customer name: " + customer.get(0));
        System.out.println("customer number: " + customer.get(1));
        System.out.println("computer ID: " + bind.getComputerID(ClientBinding.ckbd(args[4], args[5], args[6])));
        System.out.println("bound to counter: " + bind.isBindding(args[4], args[5]));
        System.out.println("MAC: " + bind.getMAC());
        System.out.println("mark: " + new ICBCMark().getICBCMark("", args[7]));
    }
}
