// Stand-in for the SAP PI runtime, which can't be had here: like PI, it creates the mapping from its class
// name and calls transform with the message.
// Arguments: mapping class name, sender service (business system), NF-e XML file, output file.
import com.sap.aii.mapping.api.AbstractTransformation;
import com.sap.aii.mapping.api.InputHeader;
import com.sap.aii.mapping.api.InputPayload;
import com.sap.aii.mapping.api.OutputPayload;
import com.sap.aii.mapping.api.TransformationInput;
import com.sap.aii.mapping.api.TransformationOutput;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MappingRuntime
{
	public static void main(String[] args) throws Exception {
		AbstractTransformation mapping = (AbstractTransformation) Class.forName(args[0]).newInstance();
		try (InputStream in = new FileInputStream(args[2]); OutputStream out = new FileOutputStream(args[3])) {
			mapping.transform(new TransformationInput(new InputHeader(args[1]), new InputPayload(in)),
					new TransformationOutput(new OutputPayload(out)));
		}
	}
}
