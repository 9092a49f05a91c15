// Example: each argument is one row of expedientes, its three columns separated by commas.
import ralroren.OnFraudManager;

public class Ejemplo {

	public static void main(String[] args) throws Exception
	{
		String[][] expedientes = new String[args.length][];
		for (int i = 0; i < args.length; i++)
			expedientes[i] = args[i].split(",", -1);
		System.out.println(new OnFraudManager().anotar(expedientes));
	}
}
