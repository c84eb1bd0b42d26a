// Stand-in for RAËX (raex.exe, the Roslyn analyzer executor), which no registry here serves. The server starts it
// through the .NET runtime (`dotnet raex.exe --version` when a profile selects it, `mono raex.exe analyze ...` from
// RaexExecutor). It is not RAËX: it finds the security patterns of the shipped rule list (raex-rules.json) that a
// line of code decides (SCS0005 weak random generator, SCS0006 weak hash, SCS0010 weak cipher) and writes them
// as compiler warnings.
using System;
using System.IO;
using System.Text.RegularExpressions;

/// <summary>
/// <c>raex.exe --version</c> writes its name and version to the error output and ends with 1 (as the
/// availability check of the server expects); <c>raex.exe analyze -o report listing</c> writes a line
/// <c>path(line,column): warning SCSnnnn: message</c> for each finding in the files of the listing.
/// </summary>
public static class Raex
{
	/// <summary>The rules: id, pattern of the code, message.</summary>
	private static readonly object[][] Rules = {
		new object[] { "SCS0005", new Regex(@"\bnew\s+(System\.)?Random\s*\("), "Weak random number generator." },
		new object[] { "SCS0006", new Regex(@"\b(MD5|SHA1)(\.Create\s*\(|CryptoServiceProvider\b|Managed\b|Cng\b)"),
				"Weak hashing function." },
		new object[] { "SCS0010", new Regex(@"\b(DES|TripleDES|RC2)(\.Create\s*\(|CryptoServiceProvider\b)"),
				"Weak cipher algorithm." },
	};

	/// <summary>Runs the command.</summary>
	public static int Main(string[] args)
	{
		if (args.Length == 1 && args[0] == "--version")
		{
			Console.Error.WriteLine("raex 1.0.0 (stand-in)");
			return 1;
		}
		if (args.Length != 4 || args[0] != "analyze" || args[1] != "-o")
		{
			Console.Error.WriteLine("Usage: raex.exe --version | raex.exe analyze -o <report> <file listing>");
			return 2;
		}
		using (StreamWriter report = new StreamWriter(args[2]))
		{
			foreach (CSharpSource source in CSharpSource.ReadListing(args[3]))
			{
				for (int i = 0; i < source.Code.Length; i++)
				{
					foreach (object[] rule in Rules)
					{
						foreach (Match match in ((Regex) rule[1]).Matches(source.Code[i]))
						{
							report.WriteLine(source.Path + "(" + (i + 1) + "," + (match.Index + 1) + "): warning " + rule[0]
									+ ": " + rule[2]);
						}
					}
				}
			}
		}
		return 0;
	}
}
