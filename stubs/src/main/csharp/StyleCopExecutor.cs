// Stand-in for StyleCop's command-line executor (StyleCopExecutor.exe), which no registry here serves. The build
// packs it into stylecop-executor.zip beside StyleCopRuleManager, where the server's StyleCopExecutor unpacks it and
// runs it with Mono. It is not StyleCop: it checks the rules of the shipped rule list (stylecop-rules.xml) that the
// text of a file decides (SA1000, SA1200, SA1500, SA1633), leaves out the rules the settings file switches off and
// writes StyleCop's XML report.
using System;
using System.Collections.Generic;
using System.Text;
using System.Text.RegularExpressions;
using System.Xml;

/// <summary>
/// Checks C# files: <c>StyleCopExecutor.exe [-s settings] -o report -l listing</c>, the listing naming one file a
/// line. Writes <c>&lt;StyleCopViolations&gt;&lt;Violation Source LineNumber Rule RuleId&gt;message</c>.
/// </summary>
public static class StyleCopExecutor
{
	/// <summary>A keyword followed by an opening parenthesis without exactly one space between them.</summary>
	private static readonly Regex KeywordSpacing = new Regex(@"\b(catch|fixed|for|foreach|if|lock|switch|using|while)(\(|\s{2,}\()");

	/// <summary>A using directive (not a using statement).</summary>
	private static readonly Regex UsingDirective = new Regex(@"^\s*using\s+(static\s+)?[\w.]+(\s*=\s*[\w.<>, ]+)?\s*;");

	/// <summary>A namespace declaration.</summary>
	private static readonly Regex NamespaceDeclaration = new Regex(@"^\s*namespace\s");

	/// <summary>Runs the checks.</summary>
	public static int Main(string[] args)
	{
		string settings = null;
		string output = null;
		string listing = null;
		for (int i = 0; i + 1 < args.Length; i += 2)
		{
			switch (args[i])
			{
				case "-s":
					settings = args[i + 1];
					break;
				case "-o":
					output = args[i + 1];
					break;
				case "-l":
					listing = args[i + 1];
					break;
				default:
					output = null;
					break;
			}
		}
		if (args.Length % 2 != 0 || output == null || listing == null)
		{
			Console.Error.WriteLine("Usage: StyleCopExecutor.exe [-s <settings>] -o <report> -l <file listing>");
			return 1;
		}

		HashSet<string> disabled = ReadDisabledRules(settings);
		XmlWriterSettings writerSettings = new XmlWriterSettings();
		writerSettings.Indent = true;
		writerSettings.Encoding = new UTF8Encoding(false);
		using (XmlWriter writer = XmlWriter.Create(output, writerSettings))
		{
			writer.WriteStartElement("StyleCopViolations");
			foreach (CSharpSource source in CSharpSource.ReadListing(listing))
			{
				Check(source, (line, ruleId, rule, message) =>
				{
					if (disabled.Contains(rule))
					{
						return;
					}
					writer.WriteStartElement("Violation");
					writer.WriteAttributeString("Source", source.Path);
					writer.WriteAttributeString("LineNumber", line.ToString());
					writer.WriteAttributeString("Rule", rule);
					writer.WriteAttributeString("RuleId", ruleId);
					writer.WriteString(message);
					writer.WriteEndElement();
				});
			}
			writer.WriteEndElement();
		}
		return 0;
	}

	/// <summary>Returns the names of the rules whose <c>Enabled</c> property the settings file sets to other than true.</summary>
	private static HashSet<string> ReadDisabledRules(string settings)
	{
		HashSet<string> disabled = new HashSet<string>();
		if (settings == null)
		{
			return disabled;
		}
		XmlDocument document = new XmlDocument();
		document.Load(settings);
		foreach (XmlElement rule in document.GetElementsByTagName("Rule"))
		{
			XmlNode enabled = rule.SelectSingleNode("RuleSettings/BooleanProperty[@Name='Enabled']");
			if (enabled != null && !enabled.InnerText.Trim().Equals("true", StringComparison.OrdinalIgnoreCase))
			{
				disabled.Add(rule.GetAttribute("Name"));
			}
		}
		return disabled;
	}

	/// <summary>Reports each violation of the file with its line, rule id, rule name and message.</summary>
	private static void Check(CSharpSource source, Action<int, string, string, string> report)
	{
		int firstLine = Array.FindIndex(source.Lines, line => line.Trim().Length > 0);
		if (firstLine >= 0 && !source.Lines[firstLine].TrimStart().StartsWith("//"))
		{
			report(1, "SA1633", "FileMustHaveHeader",
					"The file has no header, the header Xml is invalid, or the header is not located at the top of the file.");
		}
		int firstNamespace = Array.FindIndex(source.Code, line => NamespaceDeclaration.IsMatch(line));
		for (int i = 0; i < source.Code.Length; i++)
		{
			string code = source.Code[i];
			if (i < firstNamespace && UsingDirective.IsMatch(code))
			{
				report(i + 1, "SA1200", "UsingDirectivesMustBePlacedWithinNamespace",
						"All using directives must be placed inside of the namespace.");
			}
			foreach (Match match in KeywordSpacing.Matches(code))
			{
				report(i + 1, "SA1000", "KeywordsMustBeSpacedCorrectly",
						"The keyword '" + match.Groups[1].Value + "' must be followed by a space.");
			}
			string trimmed = code.Trim();
			int opening = trimmed.Split('{').Length - 1;
			int closing = trimmed.Split('}').Length - 1;
			if ((opening > closing && trimmed != "{")
					|| (trimmed.StartsWith("}") && trimmed.Substring(1).Trim(' ', '\t', ';', ',', ')').Length > 0))
			{
				report(i + 1, "SA1500", "CurlyBracketsForMultiLineStatementsMustNotShareLine",
						"A curly bracket of a statement that spans lines must stand on its own line.");
			}
		}
	}
}
