/*
 * Turns a SolutionDefinition into a dom4j document whose Solution root carries the definition's
 * id, name, version, description and framework version, with one LayerDependency child per layer
 * dependency, then pretty-prints it to solution.xml inside the given directory, creating that
 * directory first.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes a solution definition as model/solution.xml, the form SolutionDefinitionManager reads.
 */
public class SolutionDefiner {

    public void defineSolution(File solutionModelDir, SolutionDefinition definition) {
        Document document = DocumentHelper.createDocument();
        Element solution = document.addElement("Solution")
                .addAttribute("id", definition.getSolutionId())
                .addAttribute("name", definition.getSolutionName())
                .addAttribute("version", definition.getSolutionVersion())
                .addAttribute("description", definition.getSolutionDescription())
                .addAttribute("frameworkVersion", definition.getFrameworkVersion());
        // Children follow the list order of getLayerDependencies, so a reader of the file meets
        // the layers in that same order.
        for (SolutionLayerDependency layerDependency : definition.getLayerDependencies()) {
            solution.addElement("LayerDependency")
                    .addAttribute("name", layerDependency.getLayerName())
                    .addAttribute("version", layerDependency.getLayerVersion());
        }
        // The boolean result of mkdirs is not checked; if the directory still cannot be made,
        // opening the stream fails with an IOException and lands in the catch below.
        solutionModelDir.mkdirs();
        // try-with-resources closes the stream even when write throws.
        try (OutputStream out = new FileOutputStream(new File(solutionModelDir, "solution.xml"))) {
            new XMLWriter(out, OutputFormat.createPrettyPrint()).write(document);
        } catch (IOException e) {
            throw new ERPException(String.format("写入方案定义文件错误：%s", solutionModelDir.getAbsolutePath()), e);
        }
    }
}
